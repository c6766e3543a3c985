/*
 * Renders JSON text as nested vertical LinearLayouts of monospace TextViews, colouring keys,
 * strings, numbers, booleans and null differently. bindJson parses the text once and hands the
 * root to buildValue. buildValue emits one line for a scalar and passes objects and arrays to
 * buildNode, which calls buildValue again for each child and records each container's Node in
 * mNodes. expandAll and collapseAll walk that list, and clear empties it together with the views
 * so nodes from an earlier document are not toggled.
 */
package com.bravelin.view.widget.jsonpreview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a JSON document as an indented tree. Each object or array can be collapsed to one line by
 * tapping its first line; expandAll and collapseAll act on every level at once.
 */
public class JsonViewLayout extends LinearLayout {
    /**
     * Indent per nesting level in dp, converted to pixels once in the constructor; at density 2.0
     * this gives 24 px.
     */
    private static final int INDENT_DP = 12;
    private static final int TEXT_SIZE_SP = 12;
    private static final int COLOR_KEY = 0xFF92278F;
    private static final int COLOR_STRING = 0xFF3AB54A;
    private static final int COLOR_NUMBER = 0xFF25AAE2;
    private static final int COLOR_BOOLEAN = 0xFFF98280;
    private static final int COLOR_NULL = 0xFFF1592A;
    private static final int COLOR_BRACKET = Color.DKGRAY;

    /**
     * Every object and array node built since the last clear. Inner nodes come before their
     * parents because buildNode adds a node only after building its children.
     */
    private final List<Node> mNodes = new ArrayList<>();
    /**
     * Left padding in pixels for each children container, so content at depth n is indented n
     * times this amount.
     */
    private final int mIndent;

    /**
     * One object or array: its opening line, its children and its closing line.
     */
    private static class Node {
        TextView header;
        LinearLayout children;
        TextView footer;
        /**
         * Header text while expanded: the optional quoted key and colon, then the opening bracket.
         */
        CharSequence openText;
        /**
         * Header text while collapsed: openText plus an ellipsis, the closing bracket and, for a
         * node that is not last, a comma, so one line stands for the whole node.
         */
        CharSequence collapsedText;
        boolean expanded = true;

        /**
         * The footer is hidden as well because the collapsed header already shows the closing
         * bracket, which would otherwise appear twice.
         */
        void setExpanded(boolean expanded) {
            this.expanded = expanded;
            header.setText(expanded ? openText : collapsedText);
            children.setVisibility(expanded ? VISIBLE : GONE);
            footer.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    public JsonViewLayout(Context context) {
        this(context, null);
    }

    public JsonViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The int cast truncates to whole pixels.
        mIndent = (int) (INDENT_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the shown tree with json, an object or an array. Text that does not parse is shown
     * as it is.
     */
    public void bindJson(String json) {
        // Clearing comes before parsing, so when parsing fails only the raw text is shown.
        clear();
        try {
            // A top-level scalar such as 42 is also accepted here and is shown as a single
            // coloured line.
            Object value = new JSONTokener(json).nextValue();
            // The root has no key and no trailing comma.
            addView(buildValue(null, value, false));
        } catch (JSONException e) {
            // The unparsed text becomes one line in the default grey.
            addView(newLine(json));
        }
    }

    public void clear() {
        removeAllViews();
        mNodes.clear();
    }

    public void expandAll() {
        for (Node node : mNodes) {
            node.setExpanded(true);
        }
    }

    public void collapseAll() {
        for (Node node : mNodes) {
            node.setExpanded(false);
        }
    }

    /**
     * comma is true when another sibling follows, so the last entry of an object or array gets
     * none. Both Java null and JSONObject.NULL are rendered as null.
     */
    private View buildValue(String key, Object value, boolean comma) throws JSONException {
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return buildNode(key, value, comma);
        }
        SpannableStringBuilder text = new SpannableStringBuilder();
        appendKey(text, key);
        if (value == null || value == JSONObject.NULL) {
            append(text, "null", COLOR_NULL);
        } else if (value instanceof String) {
            // quote adds the surrounding quotes and re-escapes the value, so a value a"b is shown
            // as "a\"b".
            append(text, JSONObject.quote((String) value), COLOR_STRING);
        } else if (value instanceof Boolean) {
            append(text, String.valueOf(value), COLOR_BOOLEAN);
        } else {
            // Any remaining value, such as an Integer, Long or Double, is shown through its
            // toString in the number colour.
            append(text, String.valueOf(value), COLOR_NUMBER);
        }
        if (comma) {
            append(text, ",", COLOR_BRACKET);
        }
        return newLine(text);
    }

    private View buildNode(String key, Object value, boolean comma) throws JSONException {
        boolean isObject = value instanceof JSONObject;
        String open = isObject ? "{" : "[";
        String close = isObject ? "}" : "]";

        final Node node = new Node();
        SpannableStringBuilder openText = new SpannableStringBuilder();
        appendKey(openText, key);
        append(openText, open, COLOR_BRACKET);
        node.openText = openText;
        // Copies openText together with its spans, so the collapsed line starts with the same
        // coloured key and bracket.
        SpannableStringBuilder collapsedText = new SpannableStringBuilder(openText);
        // For a non-last array under key "items", the collapsed header reads "items": […],
        append(collapsedText, "\u2026" + close + (comma ? "," : ""), COLOR_BRACKET);
        node.collapsedText = collapsedText;

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(VERTICAL);
        node.header = newLine(openText);
        // Tapping toggles only this node. Nested nodes keep their own state and show it again when
        // this node is expanded.
        node.header.setOnClickListener(v -> node.setExpanded(!node.expanded));
        node.children = new LinearLayout(getContext());
        node.children.setOrientation(VERTICAL);
        node.children.setPadding(mIndent, 0, 0, 0);
        // The footer takes newLine's grey for the whole line, so it needs no span.
        node.footer = newLine(close + (comma ? "," : ""));

        if (isObject) {
            JSONObject object = (JSONObject) value;
            // Keys follow the JSONObject's own iteration order. Calling hasNext after taking a key
            // tells whether another key follows and so whether this entry needs a comma.
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String childKey = keys.next();
                node.children.addView(buildValue(childKey, object.opt(childKey), keys.hasNext()));
            }
        } else {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Every index except the last gets a comma. An empty array adds no children and
                // shows [ and ] on separate lines.
                node.children.addView(buildValue(null, array.opt(i), i < array.length() - 1));
            }
        }

        container.addView(node.header);
        container.addView(node.children);
        container.addView(node.footer);
        mNodes.add(node);
        return container;
    }

    private void appendKey(SpannableStringBuilder text, String key) {
        if (key != null) {
            append(text, JSONObject.quote(key), COLOR_KEY);
            append(text, ": ", COLOR_BRACKET);
        }
    }

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE limits each colour to exactly the part appended here, so text
     * appended later does not take on that colour.
     */
    private static void append(SpannableStringBuilder text, String part, int color) {
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Every line is monospace at 12 sp with grey as the default colour, and spans override that
     * colour part by part.
     */
    private TextView newLine(CharSequence text) {
        TextView line = new TextView(getContext());
        line.setTypeface(Typeface.MONOSPACE);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        line.setTextColor(COLOR_BRACKET);
        line.setText(text);
        return line;
    }
}
