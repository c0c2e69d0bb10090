/*
 * Builds the censor's four tables in memory in the layout the loaders read through BinaryReader,
 * loads them once for the class, then checks censorText, containsPair, encodeWord and maskNumbers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextCensorTest {

	/** Writes the tables in the layout the loaders read through BinaryReader. */
	static class Table {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Two bytes, high byte first, as readCount reads them.
		 */
		Table count(int value) {
			out.write(value >> 8);
			out.write(value);
			return this;
		}

		Table integer(int value) {
			// Two counts, high half first, as readInt reads them.
			return count(value >> 16).count(value);
		}

		Table text(String value) {
			// One length byte then one byte per char, so only the low 8 bits of each char are
			// kept.
			out.write(value.length());
			for (char c : value.toCharArray()) {
				out.write(c);
			}
			return this;
		}

		BinaryReader reader() {
			return new BinaryReader(out.toByteArray());
		}
	}

	@BeforeAll
	static void loadTables() {
		// fragments of "the llama", where "hell" is spelt across two words
		int[] whitelist = {TextCensor.encodeWord("the".toCharArray()), TextCensor.encodeWord("lla".toCharArray()),
				TextCensor.encodeWord("lam".toCharArray())};
		// Sorted so the whitelist entries are written in ascending order.
		java.util.Arrays.sort(whitelist);
		Table white = new Table().count(3).integer(whitelist[0]).integer(whitelist[1]).integer(whitelist[2]);
		// One word, "dork", with no exception pairs.
		Table second = new Table().count(1).text("dork").count(0);
		// "heck" is let through between c and a space, as in "check "
		Table first = new Table().count(2).text("heck").count(1);
		first.out.write(TextCensor.toCode('c'));
		first.out.write(TextCensor.toCode(' '));
		first.text("hell").count(0);
		Table phrases = new Table().count(1);
		phrases.out.write(1);
		phrases.text("go away");
		// The tables are passed in the order whitelist, second word list, first word list,
		// phrases.
		TextCensor.loadAllTables(white.reader(), second.reader(), first.reader(), phrases.reader());
	}

	static String censor(String text) {
		// The preemptive timeout stops a hanging censor pass from blocking the run.
		return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TextCensor.censorText(text));
	}

	@Test
	void censorTextMasksWordsLookAlikesPhrasesAndNumbers() {
		// Look-alike digits still match, with 3 read as e and 0 as o, and each word is masked to
		// its own length.
		assertEquals("Hey **** you **** ok", censor("Hey h3ck you D0RK ok"));
		assertEquals("Check the llama", censor("Check the llama"));
		// "hell" spelled across the space in "she llb" is masked from h through the second l,
		// space included.
		assertEquals("s*****b", censor("she llb"));
		assertEquals("please ******* now", censor("please go away now"));
		// "go away" inside "ergo away" is left alone.
		assertEquals("ergo away", censor("ergo away"));
		assertEquals("call ******* now", censor("call 1 2 3 4 now"));
	}

	@Test
	void containsPairSearchesSortedPairs() {
		byte[][] pairs = {{1, 2}, {3, 27}, {5, 5}, {7, 1}, {9, 9}};
		for (byte[] pair : pairs) {
			assertTrue(TextCensor.containsPair(pairs, pair[0], pair[1]));
		}
		assertFalse(TextCensor.containsPair(pairs, (byte) 3, (byte) 28));
		assertFalse(TextCensor.containsPair(pairs, (byte) 0, (byte) 0));
		assertFalse(TextCensor.containsPair(pairs, (byte) 10, (byte) 0));
	}

	@Test
	void encodeWordIsBase38FirstLetterLowest() {
		// Base 38 with the first letter lowest: a is 1 and b is 2, so "ab" is 1 + 2 * 38.
		assertEquals(2 * 38 + 1, TextCensor.encodeWord("ab".toCharArray()));
		// ' codes as 27 and 0 as 28.
		assertEquals(28 * 38 + 27, TextCensor.encodeWord("'0".toCharArray()));
		// A NUL char ends the word.
		assertEquals(1, TextCensor.encodeWord(new char[] {'a', 0, 0}));
		// Seven letters are too many and give 0, as does a char with no code such as -.
		assertEquals(0, TextCensor.encodeWord("abcdefg".toCharArray()));
		assertEquals(0, TextCensor.encodeWord("a-b".toCharArray()));
	}

	@Test
	void maskNumbersNeedsFourSmallNumbersInARow() {
		assertEquals("*******", masked("1 2 3 4"));
		// A single x between the numbers still lets the run be masked, while a breaks it.
		assertEquals("*********", masked("1 2 x 3 4"));
		assertEquals("1 2 3", masked("1 2 3"));
		assertEquals("1 2 a 3 4", masked("1 2 a 3 4"));
		// 256 is too large to count as a small number, and the nine-digit number below breaks the
		// run as well.
		assertEquals("1 2 256 3 4", masked("1 2 256 3 4"));
		assertEquals("1 2 000000003 4", masked("1 2 000000003 4"));
	}

	static String masked(String text) {
		char[] chars = text.toCharArray();
		TextCensor.maskNumbers(chars);
		return new String(chars);
	}
}
