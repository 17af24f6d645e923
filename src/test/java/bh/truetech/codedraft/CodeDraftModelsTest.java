/*
 * Unit tests for the pure CodeDraftModels helpers, with no Android runtime. Each test builds
 * entries in memory, calls one helper and checks the result field by field or as a list of program
 * names, so the expected orders can be traced by hand from the inputs. Together they pin down the
 * draft JSON round trip, lenient import and its rejections, Arabic-folding search, the three sort
 * modes, bounded moves, category repair and the readable text export.
 */
package bh.truetech.codedraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bh.truetech.codedraft.CodeDraftModels.CategoryEntry;
import bh.truetech.codedraft.CodeDraftModels.DraftData;
import bh.truetech.codedraft.CodeDraftModels.ProgramEntry;
import bh.truetech.codedraft.CodeDraftModels.SortMode;
import bh.truetech.codedraft.CodeDraftModels.VersionEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: JSON export and import, search, sorting, moves and category repair. */
public class CodeDraftModelsTest {

    /**
     * Builds a program with one unnamed version holding the given codes and updatedAt fixed at 1,
     * while pin state, copy count and last-used time are supplied, so the sort tests control
     * exactly the fields that decide order.
     */
    private static ProgramEntry program(String id, String category, String name, boolean pinned, int count, long lastUsed, String... codes) {
        return new ProgramEntry(id, category, name, List.of(new VersionEntry("", List.of(codes))), 1L, pinned, count, lastUsed);
    }

    /**
     * Keeps list order, so a sort or filter result can be compared as a list of strings.
     */
    private static List<String> names(List<ProgramEntry> programs) {
        List<String> names = new ArrayList<>();
        for (ProgramEntry p : programs) names.add(p.programName);
        return names;
    }

    @Test
    public void exportedJsonReadsBackWithCategoriesVersionsAndUsage() {
        // The embedded quotes test escaping, the non-Latin category names test Unicode, and
        // timestamps above the int range test that longs survive unchanged.
        ProgramEntry kodi = new ProgramEntry("p1", "c2", "Kodi \"Omega\"",
                List.of(new VersionEntry("v21", List.of("111", "222")), new VersionEntry("", List.of("333"))),
                1700000000000L, true, 7, 1700000000123L);
        DraftData data = new DraftData(List.of(new CategoryEntry("c1", "عام"), new CategoryEntry("c2", "مشغلات")), List.of(kodi));

        // Full round trip: the export text is parsed back with the same reader that imports use.
        DraftData back = CodeDraftModels.fromJsonDraft(CodeDraftModels.toJson(data));

        assertEquals("c2", back.categories.get(1).id);
        assertEquals("مشغلات", back.categories.get(1).name);
        ProgramEntry p = back.programs.get(0);
        assertEquals("p1", p.id);
        assertEquals("c2", p.categoryId);
        assertEquals("Kodi \"Omega\"", p.programName);
        assertEquals(1700000000000L, p.updatedAt);
        assertTrue(p.pinned);
        assertEquals(7, p.copyCount);
        assertEquals(1700000000123L, p.lastUsedAt);
        assertEquals("v21", p.versions.get(0).versionName);
        assertEquals(List.of("111", "222"), p.versions.get(0).codes);
        assertEquals(List.of("333"), p.versions.get(1).codes);
    }

    @Test
    public void importTakesABareArrayOfProgramsIntoTheDefaultCategory() {
        // A bare array is accepted as the program list. The unknown category "gone" is rehomed to
        // the default category. The count "3" and the pin "TRUE" arrive as strings and are
        // coerced. The numeric code and the padded " 1 " both come back as trimmed strings.
        DraftData data = CodeDraftModels.fromJsonDraft(
                "[{\"programName\":\"Kodi\",\"categoryId\":\"gone\",\"copyCount\":\"3\",\"pinned\":\"TRUE\","
                        + "\"versions\":[{\"codes\":[8628413,\" 1 \"]}]}]");
        assertEquals(1, data.categories.size());
        assertEquals(CodeDraftModels.DEFAULT_CATEGORY_ID, data.categories.get(0).id);
        ProgramEntry p = data.programs.get(0);
        assertEquals(CodeDraftModels.DEFAULT_CATEGORY_ID, p.categoryId);
        assertEquals(List.of("8628413", "1"), p.versions.get(0).codes);
        assertEquals(3, p.copyCount);
        assertTrue(p.pinned);
    }

    @Test
    public void importDropsBlankNamesAndVersionsWithoutCodes() {
        // Four things are dropped here: the category whose name is blank, the program whose name
        // is blank, "NoCodes" because all its codes are blank, and the empty version of "Kept".
        // That leaves one category, one program with one version, and the category link kept
        // because "c2" survives.
        DraftData data = CodeDraftModels.fromJsonDraft("{\"categories\":[{\"id\":\"c1\",\"name\":\" \"},{\"id\":\"c2\",\"name\":\"IPTV\"}],"
                + "\"programs\":[{\"programName\":\"  \",\"versions\":[{\"codes\":[\"1\"]}]},"
                + "{\"programName\":\"NoCodes\",\"versions\":[{\"versionName\":\"v1\",\"codes\":[\"\",\" \"]}]},"
                + "{\"programName\":\"Kept\",\"categoryId\":\"c2\",\"versions\":[{\"versionName\":\"empty\",\"codes\":[]},{\"codes\":[\"5\"]}]}]}");
        assertEquals(1, data.categories.size());
        assertEquals(List.of("Kept"), names(data.programs));
        assertEquals(1, data.programs.get(0).versions.size());
        assertEquals("c2", data.programs.get(0).categoryId);
    }

    @Test
    public void importRejectsTextThatIsNotADraft() {
        // Structural rejections: an object with no programs array, programs that are not an array,
        // and a top-level string. Only RuntimeException is asserted for the malformed and
        // trailing-text inputs below.
        assertThrows(IllegalArgumentException.class, () -> CodeDraftModels.fromJsonDraft("{\"categories\":[]}"));
        assertThrows(IllegalArgumentException.class, () -> CodeDraftModels.fromJsonDraft("{\"programs\":{}}"));
        assertThrows(IllegalArgumentException.class, () -> CodeDraftModels.fromJsonDraft("\"text\""));
        assertThrows(RuntimeException.class, () -> CodeDraftModels.fromJsonDraft("[{\"programName\":"));
        assertThrows(RuntimeException.class, () -> CodeDraftModels.fromJsonDraft("[] trailing"));

        // Blank input is not an error; it yields an empty draft that still has exactly one
        // category.
        DraftData blank = CodeDraftModels.fromJsonDraft("  ");
        assertEquals(1, blank.categories.size());
        assertTrue(blank.programs.isEmpty());
    }

    @Test
    public void normalizingFoldsArabicLettersAndDropsMarksAndTatweel() {
        // Each letter variant folds to a single plain letter, so five input letters give five
        // output letters.
        assertEquals("اااهي", CodeDraftModels.normalizeSearchText("أإآةى"));
        // Surrounding spaces are trimmed, and diacritic marks and tatweel are removed, leaving
        // only the base letters.
        assertEquals("محمد", CodeDraftModels.normalizeSearchText(" مُحَـمَّد "));
        assertEquals("smart tv", CodeDraftModels.normalizeSearchText("SMART TV"));
    }

    @Test
    public void searchMatchesNamesCategoriesVersionsAndCodesAcrossTheSelectedCategory() {
        List<CategoryEntry> categories = List.of(new CategoryEntry("c1", "برامج عامة"), new CategoryEntry("c2", "مكتبة"));
        ProgramEntry a = new ProgramEntry("a", "c1", "إضافة", List.of(new VersionEntry("نسخة أولى", List.of("111"))), 1L);
        ProgramEntry b = new ProgramEntry("b", "c2", "Kodi", List.of(new VersionEntry("", List.of("2734024"))), 1L);
        List<ProgramEntry> all = List.of(a, b);

        // Arguments are the programs, the categories, the selected category id and the query.
        // Folding applies to both sides, so this query reaches the name with its hamza and final
        // letter; the next two match the category name and the version name.
        assertEquals(List.of(a), CodeDraftModels.filterPrograms(all, categories, "", "اضافه"));
        assertEquals(List.of(a), CodeDraftModels.filterPrograms(all, categories, "", "عامه"));
        assertEquals(List.of(a), CodeDraftModels.filterPrograms(all, categories, "", "اولي"));
        // A non-blank query ignores the selected category: "3402" lies inside b's code even though
        // c1 is selected.
        assertEquals(List.of(b), CodeDraftModels.filterPrograms(all, categories, "c1", "3402"));
        assertEquals(List.of(b), CodeDraftModels.filterPrograms(all, categories, "c2", ""));
        // A whitespace-only query counts as blank, and an empty category id selects everything.
        assertEquals(all, CodeDraftModels.filterPrograms(all, categories, "", "  "));
    }

    @Test
    public void sortModesOrderByUsageWithPinnedAlwaysFirst() {
        ProgramEntry old = program("1", "c", "old", false, 5, 100L, "1");
        ProgramEntry recent = program("2", "c", "recent", false, 1, 300L, "2");
        ProgramEntry pinned = program("3", "c", "pinned", true, 0, 0L, "3");
        ProgramEntry tie = program("4", "c", "tie", false, 5, 200L, "4");
        List<ProgramEntry> saved = List.of(old, recent, pinned, tie);

        // LAST_USED puts pinned first, then sorts by lastUsed descending: recent 300, tie 200, old
        // 100.
        assertEquals(List.of("pinned", "recent", "tie", "old"), names(CodeDraftModels.sortPrograms(saved, SortMode.LAST_USED)));
        // MOST_USED sorts by count descending after the pinned entry. old and tie both have 5, and
        // the tie is broken by lastUsed, so tie (200) comes before old (100); recent with 1 is
        // last.
        assertEquals(List.of("pinned", "tie", "old", "recent"), names(CodeDraftModels.sortPrograms(saved, SortMode.MOST_USED)));
        // MANUAL keeps the saved order old, recent, tie, but still lifts the pinned entry to the
        // front.
        assertEquals(List.of("pinned", "old", "recent", "tie"), names(CodeDraftModels.sortPrograms(saved, SortMode.MANUAL)));
        // An unknown key falls back to LAST_USED rather than failing.
        assertEquals(SortMode.LAST_USED, SortMode.fromKey("unknown"));
    }

    @Test
    public void moveHelpersMoveWithinBoundsOnly() {
        List<CategoryEntry> categories = new ArrayList<>(List.of(new CategoryEntry("a", "A"), new CategoryEntry("b", "B"), new CategoryEntry("c", "C")));
        // Moving index 0 to 2 in [a, b, c] removes and reinserts the element, giving [b, c, a],
        // and returns true.
        assertTrue(CodeDraftModels.moveCategory(categories, 0, 2));
        assertEquals("b", categories.get(0).id);
        assertEquals("a", categories.get(2).id);
        // Out-of-range indexes and a move onto the same index change nothing and return false.
        assertFalse(CodeDraftModels.moveCategory(categories, 0, 3));
        assertFalse(CodeDraftModels.moveCategory(categories, -1, 0));
        assertFalse(CodeDraftModels.moveCategory(categories, 1, 1));

        List<ProgramEntry> programs = new ArrayList<>(List.of(program("1", "c", "x", false, 0, 0L, "1"), program("2", "c", "y", false, 0, 0L, "2")));
        assertTrue(CodeDraftModels.moveProgram(programs, 1, 0));
        assertEquals("y", programs.get(0).programName);
        assertFalse(CodeDraftModels.moveProgram(programs, 0, 2));
    }

    @Test
    public void ensureCategoriesValidAddsTheDefaultAndRehomesOrphans() {
        // A null category list is repaired by adding the default category, and the orphan program
        // moves into it.
        DraftData empty = new DraftData(null, new ArrayList<>(List.of(program("1", "gone", "x", false, 0, 0L, "1"))));
        CodeDraftModels.ensureCategoriesValid(empty);
        assertEquals(CodeDraftModels.DEFAULT_CATEGORY_NAME, empty.categories.get(0).name);
        assertEquals(CodeDraftModels.DEFAULT_CATEGORY_ID, empty.programs.get(0).categoryId);

        // When categories exist, an orphan goes to the first listed category, not the default, and
        // a program with a valid id is left as it was.
        DraftData data = new DraftData(List.of(new CategoryEntry("first", "F"), new CategoryEntry("second", "S")),
                List.of(program("1", "gone", "x", false, 0, 0L, "1"), program("2", "second", "y", false, 0, 0L, "2")));
        CodeDraftModels.ensureCategoriesValid(data);
        assertEquals("first", data.programs.get(0).categoryId);
        assertEquals("second", data.programs.get(1).categoryId);
    }

    @Test
    public void readableTextListsVersionsAndCodes() {
        // Expected format: a bullet line "• name (category)", then one indented line per version,
        // with "[name] " only for named versions and codes joined by " | ", and a blank line
        // between programs. Opera's category id "none" matches nothing, so no parenthesised name
        // appears.
        ProgramEntry p = new ProgramEntry("p", "c1", "Kodi",
                List.of(new VersionEntry("v1", List.of("111", "222")), new VersionEntry("", List.of("333"))), 1L);
        DraftData data = new DraftData(List.of(new CategoryEntry("c1", "مشغلات")), List.of(p, program("q", "none", "Opera", false, 0, 0L, "99187")));
        assertEquals("• Kodi (مشغلات)\n  [v1] 111 | 222\n  333\n\n• Opera\n  99187", CodeDraftModels.formatAsReadableText(data));
    }
}
