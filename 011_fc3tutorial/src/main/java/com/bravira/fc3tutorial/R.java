package com.bravira.fc3tutorial;

public final class R
{
   private R()
   {
   }

   public final static class string
   {
           
          public static int app_name;
          
   private string()
   {
   }
  
   }
           

}
