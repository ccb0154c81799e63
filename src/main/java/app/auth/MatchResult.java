package app.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** A regex match as Kotlin's MatchResult gives it: the group values, "" for a group that did not take part. */
public final class MatchResult {
    private final List<String> groupValues = new ArrayList<>();

    public MatchResult(Matcher matcher, CharSequence input) {
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String group = matcher.group(i);
            this.groupValues.add(group != null ? group : "");
        }
    }

    public List<String> groupValues() {
        return this.groupValues;
    }
}
