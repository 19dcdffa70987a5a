/*
 * A command-line tutorial that reads two image files, encodes each into a fingercode3 template,
 * and prints each template's byte size and quality followed by the match score of the pair.
 * Without exactly two arguments it prints usage and exits with status 2. One Encoder serves both
 * images and one Matcher compares them, and all four objects are closed at the end.
 */
package com.bravira.fc3tutorial;

import com.bravira.afis.fingercode3.Encoder;
import com.bravira.afis.fingercode3.Matcher;
import com.bravira.afis.fingercode3.Template;
import com.bravira.afis.imagecontainer.RawImageHelper;

/**
 * The fingercode3 tutorial: encodes two fingerprint images and matches the templates.
 */
public class FC3Tutorial {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: FC3Tutorial <image 1> <image 2>  (BMP, PNG, JPEG, JPEG 2000 or WSQ files)");
            System.exit(2);
        }
        Encoder encoder = new Encoder();
        Matcher matcher = new Matcher();
        Template[] templates = new Template[2];
        for (int i = 0; i < 2; i++) {
            // Each file is decoded into a RawImage and then encoded with the same Encoder.
            templates[i] = encoder.Encode(RawImageHelper.fromFile(args[i]));
            System.out.println(args[i] + ": template of " + templates[i].GetData().length + " bytes, quality " + templates[i].getQuality());
        }
        // The score is the third output line, which the test parses.
        System.out.println("Match score: " + matcher.Match(templates[0], templates[1]));
        templates[0].close();
        templates[1].close();
        matcher.close();
        encoder.close();
    }
}
