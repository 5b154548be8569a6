/*
 * Tests LexiconManager against databases kept in a temporary folder, opening a manager for a
 * lexicon type and database name after each test writes an ini that points there. The tests check
 * that subjects and their weighted terms persist, are replaced or deleted, and stay separate per
 * type. They also check that UpdateIndexDB merges source databases and indexes the result, that
 * its progress can be polled from another thread, and how word lookups behave before and after
 * indexing.
 */
package tornado.nlp;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import tornado.nlp.LexiconManager.LexiconType;
import tornado.nlp.LexiconManager.Term;

public class LexiconManagerTest {
	private static final LexiconType REL = LexiconType.RELATED_TERM, SIM = LexiconType.SIMILAR_TERM;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String ini;
	
	@Before
	public void setUp() throws Exception
	{
		// DBPath points at the temporary root, so every database file a test creates or reads
		// lives there and is discarded with it.
		ini = write("lexicon.ini", "[lexicon]\nDBPath=" + tmp.getRoot() + "\n");
	}
	
	private String write(String name, String text) throws Exception
	{
		return Files.writeString(tmp.getRoot().toPath().resolve(name), text).toString();
	}
	
	private LexiconManager open(LexiconType type, String db)
	{
		LexiconManager mgr = new LexiconManager(type);
		// Initialization answers 1 on success; asserting it here makes a test stop at the open
		// that failed.
		assertEquals(1, mgr.Initialization(ini, db));
		return mgr;
	}
	
	private static Set<Term> set(Term... terms)
	{
		return new LinkedHashSet<Term>(Arrays.asList(terms));
	}
	
	@Test
	public void initializationOpensEitherTypeApartAndRefusesBadInput() throws Exception
	{
		open(REL, "lex").AddSubjectTerm("fruit", set(new Term("apple", 5)));
		LexiconManager similar = open(SIM, "lex");
		// The same database name opened as the other type is empty, so the two types are stored
		// apart.
		assertEquals(0, similar.GetSubjectTerm("fruit").length);
		assertEquals(-1, similar.Initialization(ini, ""));
		assertTrue(similar.Initialization(ini + ".missing", "lex") < 0);
		assertTrue(similar.Initialization(write("other.ini", "Other=x\n"), "lex") < 0);
	}
	
	@Test
	public void addedTermsLastUntilReplacedOrDeleted()
	{
		LexiconManager mgr = open(REL, "lex");
		assertEquals(1, mgr.AddSubjectTerm("fruit", set(new Term("apple", 5), new Term("pear, green", 2))));
		Term bad = new Term("plum", 1) { public String toString() { return "plum,one"; } };
		assertTrue(mgr.AddSubjectTerm("fruit", set(new Term("fig", 1), bad)) < 0);
		mgr.Close();
		mgr = open(REL, "lex");
		assertArrayEquals(new String[] {"apple,5", "pear, green,2"}, mgr.GetSubjectTerm("fruit"));
		// Adding to an existing subject replaces its terms rather than appending, so only plum
		// remains.
		assertEquals(1, mgr.AddSubjectTerm("fruit", set(new Term("plum", 1))));
		assertArrayEquals(new String[] {"plum,1"}, mgr.GetSubjectTerm("fruit"));
		assertEquals(1, mgr.DeleteSubjectTerm("fruit"));
		// Deleting a subject that is already gone answers 0 rather than an error.
		assertEquals(0, mgr.DeleteSubjectTerm("fruit"));
		assertEquals(0, open(REL, "lex").GetSubjectTerm("fruit").length);
	}
	
	@Test
	public void uninitializedOrClosedManagerAnswersNull()
	{
		assertNull(new LexiconManager(REL).GetSubjectTerm("fruit"));
		LexiconManager mgr = open(SIM, "lex");
		mgr.Close();
		// A second Close is expected to be harmless.
		mgr.Close();
		assertNull(mgr.GetSubjectTerm("fruit"));
	}
	
	@Test
	public void updateIndexDBMergesSourcesAndIndexesTheResult()
	{
		open(SIM, "a").AddSubjectTerm("red apple", set(new Term("fruit", 2), new Term("tree", 1)));
		LexiconManager b = open(SIM, "b");
		b.AddSubjectTerm("red apple", set(new Term("fruit", 3)));
		b.AddSubjectTerm("green apple", set(new Term("sour", 4)));
		assertTrue(LexiconManager.UpdateIndexDB(SIM, ini, new String[] {"a", "b"}, "all"));
		LexiconManager all = open(SIM, "all");
		// Weights for a term shared by both sources are summed, 2 from a plus 3 from b giving 5.
		assertArrayEquals(new String[] {"fruit,5", "tree,1"}, all.GetSubjectTerm("red apple"));
		assertArrayEquals(new String[] {"green apple", "red apple"}, all.GetSubjectTermsByWord("apple", 5));
		// A failed merge because of a missing source must leave the previously built database
		// readable.
		assertFalse(LexiconManager.UpdateIndexDB(SIM, ini, new String[] {"a", "none"}, "all"));
		assertEquals(1, open(SIM, "all").GetSubjectTerm("green apple").length);
	}
	
	@Test
	public void progressIsReadFromAnotherThreadDuringUpdate() throws Exception
	{
		StringBuilder db = new StringBuilder();
		// Fifty thousand lines per source make the merge last long enough for the polling loop to
		// observe its phases.
		for (int i = 0; i < 50000; i++)
			db.append("subject " + i + "\tterm,1\n");
		write("a.related", db.toString());
		write("b.related", db.toString());
		Thread update = new Thread(() -> LexiconManager.UpdateIndexDB(REL, ini, new String[] {"a", "b"}, "all"));
		Set<String> seen = new HashSet<String>();
		update.start();
		// Busy polling records every distinct progress string while the update thread runs.
		while (update.isAlive())
			seen.add(LexiconManager.GetUpdateIndexDBProgress());
		assertTrue(seen.toString(), seen.contains("AutoWordIndexing") && seen.stream().anyMatch(s -> s.matches("MergeIndexDB [0-2]/2")));
		assertEquals("Update_OFF", LexiconManager.GetUpdateIndexDBProgress());
	}
	
	@Test
	public void autoWordIndexFindsSubjectsByWordUpToMax()
	{
		LexiconManager mgr = open(REL, "lex");
		mgr.AddSubjectTerm("new york", set());
		mgr.AddSubjectTerm("new new jersey", set());
		// Before indexing, a word lookup answers null instead of an empty array.
		assertNull(mgr.GetSubjectTermsByWord("new", 5));
		assertFalse(LexiconManager.testAutoWordsIndex(REL, ini, "none"));
		assertTrue(LexiconManager.testAutoWordsIndex(REL, ini, "lex"));
		assertArrayEquals(new String[] {"new new jersey", "new york"}, mgr.GetSubjectTermsByWord("new", 5));
		// The max argument caps how many subjects come back.
		assertArrayEquals(new String[] {"new new jersey"}, mgr.GetSubjectTermsByWord("new", 1));
		assertEquals(0, mgr.GetSubjectTermsByWord("boston", 5).length);
	}
}
