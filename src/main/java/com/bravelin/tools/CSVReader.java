/*
 * Splits comma-separated text into rows of fields and honors double quotes, so commas inside
 * quotes stay in the field. read treats the first non-empty row as the header and keeps a later
 * row only if it has at least as many fields. Each row is a String array built through
 * StringDArray.
 */
package com.bravelin.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {
    final char Separator = ',';
    final char Delimiter = '"';
    final char LF = '\n';
    final char CR = '\r';

    public StringDArray readLine(String line) {
        StringDArray result = new StringDArray();
        // A separator is appended so the comma branch flushes the last field. For example,
        // a,"b,c",d gives the fields a, b,c and d.
        char[] chars = (line + this.Separator).toCharArray();

        String buffer = "";
        boolean inQuote = false;
        for (char c : chars) {
            // BufferedReader already strips line ends, so this branch matters only when readLine
            // is given text with embedded breaks. Each break ends the field and resets quoting.
            if (c == '\n' || c == '\r') {
                result.add(buffer);
                buffer = "";
                inQuote = false;
            }
            else if (c == '"') {
                // Quote characters are never copied, and a doubled quote toggles twice and leaves
                // nothing, so "x""y" reads as xy.
                inQuote = !inQuote;
            }
            else if (c == ',') {
                if (inQuote) {
                    buffer += c;
                } else {
                    result.add(buffer);
                    buffer = "";
                }
            }
            else {
                buffer += c;
            }
        }

        return result;
    }

    public List read(InputStream is) throws IOException {

        List result = new ArrayList();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line;
        while ((line = reader.readLine()) != null) {

            StringDArray curLine = this.readLine(line);

            // Even an empty line yields one empty field, so it passes this check and becomes a row
            // of length 1.
            if (curLine.length() > 0) {

                if (result.size() > 0) {

                    final String[] header = (String[]) result.get(0);
                    // Short rows are dropped: with a 3-column header, a row of 3 or more fields is
                    // kept and a row of 2 is not.
                    if (curLine.length() >= header.length) {
                        result.add(curLine.getArray());
                    }

                } else {

                    result.add(curLine.getArray());

                }

            }

        }

        return result;
    }

    public class StringDArray {

        private String[] data = new String[0];

        private int used = 0;



        public void add(String str) {

            if (this.used >= this.data.length) {

                // The array grows by exactly one slot per add, so its length always equals used
                // and getArray has no trailing nulls.
                final String[] resized = new String[this.used + 1];

                System.arraycopy(this.data, 0, resized, 0, this.used);

                this.data = resized;

            }

            this.data[this.used++] = str;

        }

        public int length() {

            return this.used;

        }

        public String[] getArray() {

            return this.data;

        }

    }

}
