/*
 * Runs the tutorial's main with standard output captured and splits the output into lines. It
 * checks the three-line format and that matching an image with itself scores higher than matching
 * two different drawn fingers.
 */
package com.bravira.fc3tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravira.afis.fingercode3.Fingers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FC3TutorialTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String[] run(String... files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output goes to the buffer and is restored in finally, even when main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			FC3Tutorial.main(files);
		} finally {
			System.setOut(stdout);
		}
		// Splitting on a newline gives one entry per println: two template lines and the score
		// line.
		return out.toString("UTF-8").split("\n");
	}

	static double score(String[] lines) {
		assertTrue(lines[2], lines[2].startsWith("Match score: "));
		// The number after the prefix is parsed as a double.
		return Double.parseDouble(lines[2].substring("Match score: ".length()));
	}

	@Test
	public void theTutorialEncodesTwoImageFilesAndMatchesThem() throws Exception {
		File one = folder.newFile("one.png"), two = folder.newFile("two.png");
		ImageIO.write(Fingers.draw(1), "png", one);
		ImageIO.write(Fingers.draw(2), "png", two);
		String[] different = run(one.getPath(), two.getPath());
		assertEquals(3, different.length);
		// The quality must print with ".0", so getQuality yields a whole floating-point value.
		assertTrue(different[0], different[0].matches(".*one\\.png: template of \\d+ bytes, quality \\d+\\.0"));
		assertTrue(different[1], different[1].matches(".*two\\.png: template of \\d+ bytes, quality \\d+\\.0"));
		// Matching one.png with itself must score above one.png against two.png.
		assertTrue(score(run(one.getPath(), one.getPath())) > score(different));
	}
}
