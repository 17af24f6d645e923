/*
 * Holds the immutable model of a code draft (categories, programs, each program's versions and the
 * code strings inside them) together with static helpers that search, sort, reorder, validate,
 * serialize and pretty-print that model. Entries are never mutated: the with… methods, recordCopy
 * and resetUsage return new entries, so a caller applies a change by replacing the element in its
 * list. DraftData is the mutable container whose two lists the caller owns. Loading parses JSON
 * through SimpleJson into these types and then runs ensureCategoriesValid, so each loaded program
 * refers to a category that exists in the same draft.
 */
package bh.truetech.codedraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * درافت أكواد قائم على الإصدارات داخل البرنامج الواحد مع تقسيم حسب الفئات.
 */
public final class CodeDraftModels {
    /**
     * Fallback category id, used when a program's categoryId is blank, when a draft has no
     * categories, and by the single-category overloads.
     */
    public static final String DEFAULT_CATEGORY_ID = "cat_general";
    public static final String DEFAULT_CATEGORY_NAME = "برامج عامة";

    private CodeDraftModels() {
    }

    /**
     * Immutable category. A blank or null id is replaced by a random UUID, and a null name becomes
     * "".
     */
    public static final class CategoryEntry {
        public final String id;
        public final String name;

        public CategoryEntry(String id, String name) {
            // Once an id is non-blank it survives copy and withName unchanged, so programs that
            // reference it stay attached.
            this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id.trim();
            this.name = name == null ? "" : name.trim();
        }

        public CategoryEntry withName(String newName) {
            return new CategoryEntry(id, newName);
        }

        public CategoryEntry copy() {
            return new CategoryEntry(id, name);
        }
    }

    /**
     * Immutable version holding cleaned codes: nulls are dropped, each code is trimmed and empty
     * results are removed, so [" 12 ", null, "  "] becomes ["12"].
     */
    public static final class VersionEntry {
        public final String versionName;
        public final List<String> codes;

        public VersionEntry(String versionName, List<String> codes) {
            this.versionName = versionName == null ? "" : versionName.trim();
            List<String> cleaned = new ArrayList<>();
            if (codes != null) {
                for (String code : codes) {
                    if (code == null) {
                        continue;
                    }
                    String trimmed = code.trim();
                    if (!trimmed.isEmpty()) {
                        cleaned.add(trimmed);
                    }
                }
            }
            // Wrapped unmodifiable so the public field cannot be edited through the list.
            this.codes = Collections.unmodifiableList(cleaned);
        }

        /**
         * The constructor cleans the list again, but it is already clean, so the copy holds the
         * same codes.
         */
        public VersionEntry copy() {
            return new VersionEntry(versionName, new ArrayList<>(codes));
        }
    }

    /**
     * Immutable program snapshot with usage statistics (copyCount, lastUsedAt) and a pinned flag
     * that sortPrograms reads.
     */
    public static final class ProgramEntry {
        public final String id;
        public final String categoryId;
        public final String programName;
        public final List<VersionEntry> versions;
        public final long updatedAt;
        public final boolean pinned;
        public final int copyCount;
        public final long lastUsedAt;

        public ProgramEntry(String id, String programName, List<VersionEntry> versions, long updatedAt) {
            this(id, DEFAULT_CATEGORY_ID, programName, versions, updatedAt, false, 0, 0L);
        }

        public ProgramEntry(String id, String categoryId, String programName, List<VersionEntry> versions, long updatedAt) {
            this(id, categoryId, programName, versions, updatedAt, false, 0, 0L);
        }

        /**
         * Normalizes every field: a blank id gets a UUID, a blank categoryId becomes
         * DEFAULT_CATEGORY_ID, a null name becomes "", and a negative copyCount or lastUsedAt is
         * clamped to 0.
         */
        public ProgramEntry(String id, String categoryId, String programName, List<VersionEntry> versions, long updatedAt, boolean pinned, int copyCount, long lastUsedAt) {
            this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id.trim();
            this.categoryId = categoryId == null || categoryId.trim().isEmpty() ? DEFAULT_CATEGORY_ID : categoryId.trim();
            this.programName = programName == null ? "" : programName.trim();
            List<VersionEntry> cleaned = new ArrayList<>();
            if (versions != null) {
                for (VersionEntry v : versions) {
                    // Versions with no codes are skipped, so versions never holds an empty
                    // version; if every version is empty, the program ends up with zero versions.
                    if (v == null || v.codes.isEmpty()) {
                        continue;
                    }
                    cleaned.add(v.copy());
                }
            }
            this.versions = Collections.unmodifiableList(cleaned);
            this.updatedAt = updatedAt;
            this.pinned = pinned;
            this.copyCount = Math.max(0, copyCount);
            this.lastUsedAt = Math.max(0L, lastUsedAt);
        }

        /**
         * Sums the code counts of all versions; versions with 2 and 3 codes give 5.
         */
        public int totalCodeCount() {
            int total = 0;
            for (VersionEntry v : versions) {
                total += v.codes.size();
            }
            return total;
        }

        /**
         * Unlike the other with… methods, this one stamps updatedAt with the current time; pin
         * state and usage are kept.
         */
        public ProgramEntry withCategoryId(String newCategoryId) {
            return new ProgramEntry(id, newCategoryId, programName, versions, System.currentTimeMillis(), pinned, copyCount, lastUsedAt);
        }

        /**
         * Leaves updatedAt unchanged, so pinning does not count as an edit.
         */
        public ProgramEntry withPinned(boolean newPinned) {
            return new ProgramEntry(id, categoryId, programName, versions, updatedAt, newPinned, copyCount, lastUsedAt);
        }

        /**
         * Increments copyCount and keeps the later of the two timestamps, so an older timestamp
         * never moves lastUsedAt back: with lastUsedAt 500, count 4 and timestamp 300, the result
         * is lastUsedAt 500 and count 5.
         */
        public ProgramEntry recordCopy(long timestamp) {
            return new ProgramEntry(id, categoryId, programName, versions, updatedAt, pinned, copyCount + 1, Math.max(lastUsedAt, timestamp));
        }

        /**
         * Zeros both usage fields. updatedAt and pinned are kept.
         */
        public ProgramEntry resetUsage() {
            return new ProgramEntry(id, categoryId, programName, versions, updatedAt, pinned, 0, 0L);
        }

        /**
         * Copies each version before it is passed in, and the constructor copies the versions once
         * more.
         */
        public ProgramEntry copy() {
            List<VersionEntry> copiedVersions = new ArrayList<>(versions.size());
            for (VersionEntry v : versions) {
                copiedVersions.add(v.copy());
            }
            return new ProgramEntry(id, categoryId, programName, copiedVersions, updatedAt, pinned, copyCount, lastUsedAt);
        }
    }

    /**
     * Mutable holder. Both lists are new ArrayLists, so adding, removing or moving items does not
     * touch the caller's lists, although the entries themselves are the same objects. Null input
     * becomes an empty list.
     */
    public static final class DraftData {
        public final List<CategoryEntry> categories;
        public final List<ProgramEntry> programs;

        public DraftData(List<CategoryEntry> categories, List<ProgramEntry> programs) {
            this.categories = categories == null ? new ArrayList<CategoryEntry>() : new ArrayList<>(categories);
            this.programs = programs == null ? new ArrayList<ProgramEntry>() : new ArrayList<>(programs);
        }
    }

    /**
     * Program ordering modes. key is the string form used to store the mode.
     */
    public enum SortMode {
        LAST_USED("last_used"),
        MOST_USED("most_used"),
        MANUAL("manual");

        public final String key;

        SortMode(String key) {
            this.key = key;
        }

        /**
         * Exact, case-sensitive match on key; a null or unknown key falls back to LAST_USED.
         */
        public static SortMode fromKey(String key) {
            if (key != null) {
                for (SortMode mode : values()) {
                    if (mode.key.equals(key)) {
                        return mode;
                    }
                }
            }
            return LAST_USED;
        }
    }

    /**
     * Display modes with stored string keys; fromKey falls back to COMPACT_LIST for a null or
     * unknown key.
     */
    public enum ViewMode {
        COMPACT_LIST("compact_list"),
        GRID("grid"),
        STANDARD("standard");

        public final String key;

        ViewMode(String key) {
            this.key = key;
        }

        public static ViewMode fromKey(String key) {
            if (key != null) {
                for (ViewMode mode : values()) {
                    if (mode.key.equals(key)) {
                        return mode;
                    }
                }
            }
            return COMPACT_LIST;
        }
    }

    // Normalization / Filtering

    public static String normalizeSearchText(String input) {
        // Folds text into a search form. Null gives "", so a null query counts as no query.
        if (input == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing the same whatever the device locale is.
        String text = input.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Drops Arabic diacritic marks (U+064B to U+065F) and the superscript alef (U+0670),
            // so text with vowel marks matches the same text without them.
            if (c >= 0x064B && c <= 0x065F || c == 0x0670) {
                continue;
            }
            // Drops the tatweel (U+0640), the elongation character.
            if (c == 0x0640) {
                continue;
            }
            // Folds alef with hamza or madda to bare alef, teh marbuta to heh and alef maksura to
            // yeh. Queries and targets both pass through here, so a word stored with أ is found by
            // a query typed with ا.
            switch (c) {
                case 'أ':
                case 'إ':
                case 'آ':
                    sb.append('ا');
                    break;
                case 'ة':
                    sb.append('ه');
                    break;
                case 'ى':
                    sb.append('ي');
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Searches only names, version names and codes; with no categories given, category names never
     * match and no category filter applies.
     */
    public static List<ProgramEntry> filterPrograms(List<ProgramEntry> programs, String query) {
        return filterPrograms(programs, null, null, query);
    }

    /**
     * Returns a new list of matches in input order and leaves the input untouched; a null programs
     * list gives an empty list.
     */
    public static List<ProgramEntry> filterPrograms(List<ProgramEntry> programs, List<CategoryEntry> categories, String selectedCategoryId, String query) {
        if (programs == null) {
            return Collections.emptyList();
        }
        Map<String, String> categoryNames = buildCategoryNameMap(categories);
        String normalizedQuery = normalizeSearchText(query);
        boolean hasQuery = !normalizedQuery.isEmpty();
        // The category filter applies only when the query is empty, so a search always covers
        // every category.
        boolean filterByCategory = !hasQuery && selectedCategoryId != null && !selectedCategoryId.trim().isEmpty();

        List<ProgramEntry> matches = new ArrayList<>();
        for (ProgramEntry program : programs) {
            if (filterByCategory && !selectedCategoryId.equals(program.categoryId)) {
                continue;
            }
            // The name lookup returns null for an unknown category id, and matchesProgram then
            // skips the category-name check.
            if (hasQuery && !matchesProgram(program, categoryNames.get(program.categoryId), normalizedQuery)) {
                continue;
            }
            matches.add(program);
        }
        return matches;
    }

    /**
     * Returns a sorted copy, or an empty list for null input; a null mode is treated as LAST_USED.
     */
    public static List<ProgramEntry> sortPrograms(List<ProgramEntry> programs, SortMode mode) {
        if (programs == null) {
            return Collections.emptyList();
        }
        SortMode effectiveMode = mode == null ? SortMode.LAST_USED : mode;

        List<ProgramEntry> sorted = new ArrayList<>(programs);
        // Pinned entries always come first. LAST_USED then puts the newest lastUsedAt first;
        // MOST_USED puts the higher copyCount first and breaks ties by newest lastUsedAt; MANUAL
        // treats all remaining pairs as equal.
        Comparator<ProgramEntry> comparator = (a, b) -> {
            if (a.pinned != b.pinned) {
                return a.pinned ? -1 : 1;
            }
            if (effectiveMode == SortMode.LAST_USED) {
                return Long.compare(b.lastUsedAt, a.lastUsedAt);
            } else if (effectiveMode == SortMode.MOST_USED) {
                int countCmp = Integer.compare(b.copyCount, a.copyCount);
                if (countCmp != 0) {
                    return countCmp;
                }
                return Long.compare(b.lastUsedAt, a.lastUsedAt);
            }
            return 0;
        };

        // Collections.sort is stable, so entries that compare equal keep their input order. This
        // is how MANUAL keeps the stored order and only lifts pinned entries: [A, B(pinned), C]
        // becomes [B, A, C].
        Collections.sort(sorted, comparator);
        return sorted;
    }

    /**
     * Checks the program name, then the category name, then each version name and code, and
     * returns on the first substring hit. Every candidate is normalized on each call.
     */
    private static boolean matchesProgram(ProgramEntry program, String categoryName, String normalizedQuery) {
        if (normalizeSearchText(program.programName).contains(normalizedQuery)) {
            return true;
        }
        if (categoryName != null && normalizeSearchText(categoryName).contains(normalizedQuery)) {
            return true;
        }
        for (VersionEntry version : program.versions) {
            if (normalizeSearchText(version.versionName).contains(normalizedQuery)) {
                return true;
            }
            for (String code : version.codes) {
                if (normalizeSearchText(code).contains(normalizedQuery)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps category id to name. If two categories share an id, the later one wins.
     */
    public static Map<String, String> buildCategoryNameMap(List<CategoryEntry> categories) {
        Map<String, String> map = new HashMap<>();
        if (categories != null) {
            for (CategoryEntry c : categories) {
                map.put(c.id, c.name);
            }
        }
        return map;
    }

    /**
     * Counts exact id matches; a null list or id gives 0.
     */
    public static int countProgramsInCategory(List<ProgramEntry> programs, String categoryId) {
        if (programs == null || categoryId == null) {
            return 0;
        }
        int count = 0;
        for (ProgramEntry p : programs) {
            if (categoryId.equals(p.categoryId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Total of totalCodeCount across all programs; null gives 0.
     */
    public static int countAllCodes(List<ProgramEntry> programs) {
        if (programs == null) {
            return 0;
        }
        int total = 0;
        for (ProgramEntry program : programs) {
            total += program.totalCodeCount();
        }
        return total;
    }

    // Move helpers for manual ordering
    public static boolean moveCategory(List<CategoryEntry> categories, int fromIndex, int toIndex) {
        // Both indices must lie in [0, size) and differ, otherwise the list is left unchanged and
        // false is returned. Remove-then-insert places the item at toIndex of the final list:
        // [A,B,C,D] moving 0 to 2 gives [B,C,A,D]. The list must be mutable.
        if (categories == null || fromIndex < 0 || toIndex < 0 || fromIndex >= categories.size() || toIndex >= categories.size() || fromIndex == toIndex) {
            return false;
        }
        CategoryEntry moved = categories.remove(fromIndex);
        categories.add(toIndex, moved);
        return true;
    }

    public static boolean moveProgram(List<ProgramEntry> programs, int fromIndex, int toIndex) {
        // Same bounds and remove-then-insert rule as moveCategory, applied to a program list such
        // as DraftData.programs.
        if (programs == null || fromIndex < 0 || toIndex < 0 || fromIndex >= programs.size() || toIndex >= programs.size() || fromIndex == toIndex) {
            return false;
        }
        ProgramEntry moved = programs.remove(fromIndex);
        programs.add(toIndex, moved);
        return true;
    }

    /**
     * Requires non-null data. A draft with no categories gets the default category. Each program
     * whose categoryId matches no category is replaced in place by a copy moved to the first
     * category; through withCategoryId, that copy also gets a fresh updatedAt.
     */
    public static void ensureCategoriesValid(DraftData data) {
        if (data.categories.isEmpty()) {
            data.categories.add(new CategoryEntry(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME));
        }
        Map<String, CategoryEntry> validById = new HashMap<>();
        for (CategoryEntry c : data.categories) {
            validById.put(c.id, c);
        }
        // The fallback is whichever category is first, which is not always the default one.
        String fallbackCategoryId = data.categories.get(0).id;
        for (int i = 0; i < data.programs.size(); i++) {
            ProgramEntry p = data.programs.get(i);
            if (!validById.containsKey(p.categoryId)) {
                data.programs.set(i, p.withCategoryId(fallbackCategoryId));
            }
        }
    }

    /**
     * Builds a sample draft: four categories, the default among them, and programs that each hold
     * one code under an unnamed version. All of them share one timestamp and get random ids.
     */
    public static DraftData createStarterDraft() {
        List<CategoryEntry> categories = new ArrayList<>();
        categories.add(new CategoryEntry(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME));
        categories.add(new CategoryEntry("cat_players", "مشغلات الفيديو"));
        categories.add(new CategoryEntry("cat_iptv", "IPTV"));
        categories.add(new CategoryEntry("cat_browsers", "متصفحات"));

        long now = System.currentTimeMillis();
        List<ProgramEntry> programs = new ArrayList<>();
        programs.add(singleCodeProgram(DEFAULT_CATEGORY_ID, "AdGuard for Android TV", "442768", now));
        programs.add(singleCodeProgram(DEFAULT_CATEGORY_ID, "Blokada", "15123", now));
        programs.add(singleCodeProgram(DEFAULT_CATEGORY_ID, "DefSquid", "33479", now));
        programs.add(singleCodeProgram(DEFAULT_CATEGORY_ID, "Background Apps & Process List", "5385366", now));
        programs.add(singleCodeProgram(DEFAULT_CATEGORY_ID, "AIDA64", "872719", now));

        programs.add(singleCodeProgram("cat_players", "Plex", "5243082", now));
        programs.add(singleCodeProgram("cat_players", "Stremio", "2734024", now));
        programs.add(singleCodeProgram("cat_players", "SmartTube", "28544", now));
        programs.add(singleCodeProgram("cat_players", "Kodi", "8628413", now));
        programs.add(singleCodeProgram("cat_players", "VLC for Android", "6505538", now));
        programs.add(singleCodeProgram("cat_players", "MX Player", "894749", now));
        programs.add(singleCodeProgram("cat_players", "Just (Video) Player", "2747416", now));
        programs.add(singleCodeProgram("cat_players", "Next Player", "6279584", now));

        programs.add(singleCodeProgram("cat_iptv", "TiviMate", "272483", now));
        programs.add(singleCodeProgram("cat_iptv", "IPTV Smarters Pro", "6468112", now));
        programs.add(singleCodeProgram("cat_iptv", "IPTV", "1893028", now));
        programs.add(singleCodeProgram("cat_iptv", "Smart IPTV", "26604", now));

        programs.add(singleCodeProgram("cat_browsers", "Firefox", "4697921", now));
        programs.add(singleCodeProgram("cat_browsers", "Opera", "99187", now));
        programs.add(singleCodeProgram("cat_browsers", "DuckDuckGo Browser", "8945952", now));

        return new DraftData(categories, programs);
    }

    /**
     * The null id makes the constructor assign a random UUID, and the version name is empty.
     */
    private static ProgramEntry singleCodeProgram(String categoryId, String name, String code, long updatedAt) {
        return new ProgramEntry(null, categoryId, name, Collections.singletonList(new VersionEntry("", Collections.singletonList(code))), updatedAt);
    }

    // Persistence / JSON

    public static String toJson(DraftData data) {
        // Null data or null lists serialize as empty arrays. LinkedHashMap keeps the keys in
        // insertion order in each map.
        List<Map<String, Object>> serializedCategories = new ArrayList<>();
        if (data != null && data.categories != null) {
            for (CategoryEntry c : data.categories) {
                Map<String, Object> cMap = new LinkedHashMap<>();
                cMap.put("id", c.id);
                cMap.put("name", c.name);
                serializedCategories.add(cMap);
            }
        }

        List<Map<String, Object>> serializedPrograms = new ArrayList<>();
        if (data != null && data.programs != null) {
            for (ProgramEntry p : data.programs) {
                Map<String, Object> pMap = new LinkedHashMap<>();
                pMap.put("id", p.id);
                pMap.put("categoryId", p.categoryId);
                pMap.put("programName", p.programName);
                pMap.put("updatedAt", p.updatedAt);
                pMap.put("pinned", p.pinned);
                pMap.put("copyCount", p.copyCount);
                pMap.put("lastUsedAt", p.lastUsedAt);

                List<Map<String, Object>> vList = new ArrayList<>();
                for (VersionEntry v : p.versions) {
                    Map<String, Object> vMap = new LinkedHashMap<>();
                    vMap.put("versionName", v.versionName);
                    // Codes are copied into a plain ArrayList before serializing.
                    vMap.put("codes", new ArrayList<>(v.codes));
                    vList.add(vMap);
                }
                pMap.put("versions", vList);
                serializedPrograms.add(pMap);
            }
        }

        Map<String, Object> root = new LinkedHashMap<>();
        // The root is an object holding a schema marker and both arrays; fromJsonDraft does not
        // read the marker.
        root.put("schema", 2);
        root.put("categories", serializedCategories);
        root.put("programs", serializedPrograms);
        return SimpleJson.stringify(root);
    }

    /** Serializes the programs under the single default category. */
    public static String toJson(List<ProgramEntry> programs) {
        // Only the default category is written. Programs keep their own categoryId, so on load
        // ensureCategoriesValid moves any program with another id into the default category.
        DraftData data = new DraftData(
                Collections.singletonList(new CategoryEntry(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME)),
                programs
        );
        return toJson(data);
    }

    public static DraftData fromJsonDraft(String json) {
        // A null or blank input gives an empty draft holding only the default category.
        if (json == null || json.trim().isEmpty()) {
            DraftData empty = new DraftData(new ArrayList<>(), new ArrayList<>());
            ensureCategoriesValid(empty);
            return empty;
        }

        Object parsed = SimpleJson.parse(json);
        List<CategoryEntry> categories = new ArrayList<>();
        List<Object> rawPrograms;

        // In the object form, categories whose name is blank are dropped, and a missing or
        // non-array "programs" throws IllegalArgumentException.
        if (parsed instanceof Map) {
            Map<?, ?> rootMap = (Map<?, ?>) parsed;
            Object rawCategoriesObj = rootMap.get("categories");
            if (rawCategoriesObj instanceof List) {
                for (Object cObj : (List<?>) rawCategoriesObj) {
                    if (!(cObj instanceof Map)) continue;
                    Map<?, ?> cMap = (Map<?, ?>) cObj;
                    String id = asString(cMap.get("id"));
                    String name = asString(cMap.get("name"));
                    if (!name.trim().isEmpty()) {
                        categories.add(new CategoryEntry(id, name));
                    }
                }
            }

            Object programsObj = rootMap.get("programs");
            if (!(programsObj instanceof List)) {
                throw new IllegalArgumentException("Missing 'programs' array in JSON");
            }
            rawPrograms = (List<Object>) programsObj;
        } else if (parsed instanceof List) {
            // A bare array is read as programs with no categories, so validation adds the default
            // category and every program ends up there.
            rawPrograms = (List<Object>) parsed;
        } else {
            throw new IllegalArgumentException("Invalid JSON root");
        }

        List<ProgramEntry> programs = new ArrayList<>();
        for (Object item : rawPrograms) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> pMap = (Map<?, ?>) item;
            String id = asString(pMap.get("id"));
            String categoryId = asString(pMap.get("categoryId"));
            String programName = asString(pMap.get("programName"));
            // A missing or unparsable updatedAt becomes the load time; copyCount and lastUsedAt
            // default to 0.
            long updatedAt = asLong(pMap.get("updatedAt"), System.currentTimeMillis());
            boolean pinned = asBoolean(pMap.get("pinned"), false);
            int copyCount = (int) asLong(pMap.get("copyCount"), 0L);
            long lastUsedAt = asLong(pMap.get("lastUsedAt"), 0L);

            List<VersionEntry> versions = new ArrayList<>();
            Object rawVersionsObj = pMap.get("versions");
            if (rawVersionsObj instanceof List) {
                for (Object vObj : (List<?>) rawVersionsObj) {
                    if (!(vObj instanceof Map)) continue;
                    Map<?, ?> vMap = (Map<?, ?>) vObj;
                    String versionName = asString(vMap.get("versionName"));
                    List<String> codes = new ArrayList<>();
                    Object codesObj = vMap.get("codes");
                    if (codesObj instanceof List) {
                        for (Object cObj : (List<?>) codesObj) {
                            // Each code is turned to text with asString and trimmed; blank results
                            // are skipped.
                            String codeStr = asString(cObj);
                            if (!codeStr.trim().isEmpty()) {
                                codes.add(codeStr.trim());
                            }
                        }
                    }
                    // Versions with no codes are dropped here as well.
                    if (!codes.isEmpty()) {
                        versions.add(new VersionEntry(versionName, codes));
                    }
                }
            }

            // A program is kept only if it has a non-blank name and at least one version with
            // codes.
            if (!programName.trim().isEmpty() && !versions.isEmpty()) {
                programs.add(new ProgramEntry(id, categoryId, programName, versions, updatedAt, pinned, copyCount, lastUsedAt));
            }
        }

        DraftData data = new DraftData(categories, programs);
        ensureCategoriesValid(data);
        return data;
    }

    /**
     * Returns only the programs; they have already been assigned to valid categories before the
     * categories are dropped.
     */
    public static List<ProgramEntry> fromJson(String json) {
        return fromJsonDraft(json).programs;
    }

    /**
     * Writes one block per program, with blank lines between blocks, for example "• Name
     * (Category)" followed by an indented line "[v1] a | b" for each version. The suffix is left
     * out when the category name is unknown or empty, and a version with an empty name has no
     * bracket part. Null data or no programs gives "".
     */
    public static String formatAsReadableText(DraftData data) {
        if (data == null || data.programs.isEmpty()) {
            return "";
        }
        Map<String, String> catNames = buildCategoryNameMap(data.categories);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.programs.size(); i++) {
            ProgramEntry p = data.programs.get(i);
            if (i > 0) {
                sb.append("\n\n");
            }
            String catName = catNames.get(p.categoryId);
            sb.append("• ").append(p.programName);
            if (catName != null && !catName.isEmpty()) {
                sb.append(" (").append(catName).append(")");
            }
            for (VersionEntry v : p.versions) {
                sb.append("\n  ");
                if (!v.versionName.isEmpty()) {
                    sb.append("[").append(v.versionName).append("] ");
                }
                for (int c = 0; c < v.codes.size(); c++) {
                    if (c > 0) {
                        sb.append(" | ");
                    }
                    sb.append(v.codes.get(c));
                }
            }
        }
        return sb.toString();
    }

    /** Formats the programs without category names. */
    public static String formatAsReadableText(List<ProgramEntry> programs) {
        // With no categories, no name lookup succeeds, so no category suffix is printed.
        return formatAsReadableText(new DraftData(Collections.emptyList(), programs));
    }

    /**
     * Null becomes ""; anything else goes through String.valueOf.
     */
    private static String asString(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    /**
     * Numbers are truncated through longValue and strings are parsed as base-10 longs; anything
     * else, or a string like "12x", gives the fallback.
     */
    private static long asLong(Object obj, long fallback) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof String) {
            try {
                return Long.parseLong((String) obj);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A Boolean is used as is. A string is parsed so that only "true", in any case, gives true,
     * and "yes" gives false. Any other type, or null, gives the fallback.
     */
    private static boolean asBoolean(Object obj, boolean fallback) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof String) {
            return Boolean.parseBoolean((String) obj);
        }
        return fallback;
    }
}
