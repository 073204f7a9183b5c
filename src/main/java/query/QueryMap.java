/*
 * Parses delimited name/value text into an insertion-ordered map in which each name keeps a list
 * of all its values, and can flatten that map back into name/value pairs. parseParams and
 * parseSeparated fix some arguments of parseDelimited. add and getOrCreateList grow a name's list,
 * while addValue replaces it, and createList makes every list.
 */
package query;

import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Ordered map of parameter names to all of their values, parsed from
 * query-style strings.
 *
 * NOTE: decode for uri/url differ significantly
 */
public class QueryMap extends LinkedHashMap<String, List<String>> implements Iterable<NameValuePair> {

    /**
     * Splits the input by separator, then each part into name and value by
     * delimiter (both are regular expressions). Quoted values are unquoted
     * when trim is set.
     */
    public static QueryMap parseDelimited(final String query, final String separator, final String delimiter, final boolean trim, final Decoder decoder) {
        // A null query yields an empty map rather than an exception.
        QueryMap out = new QueryMap();
        if (query == null) {
            return out;
        }
        // separator is a regular expression, so characters such as "|" or "." must be escaped by
        // the caller.
        String[] params = query.split(separator);
        for (String param : params) {
            // Limit 2 splits only at the first delimiter: "a=b=c" gives name "a" and value "b=c".
            String[] vals = param.split(delimiter, 2);
            String name = vals[0].trim();
            // Parts with a blank name, such as the empty part in "a=1;;b=2" or "=x", are dropped.
            if (!TextUtils.isEmpty(name)) {
                // A part with no delimiter, e.g. "flag", stores a null value under its name.
                String value = vals.length > 1 ? vals[1] : null;
                // The value is never whitespace-trimmed, so " \"x\"" keeps its quotes, while
                // "\"x\"" becomes x. A lone quote is kept because it is shorter than 2.
                if (value != null && trim && value.length() >= 2 && value.endsWith("\"") && value.startsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // Decoding is skipped for a null value, so a bare name is stored undecoded.
                if (value != null && decoder != null) {
                    name = decoder.decode(name);
                    value = decoder.decode(value);
                }
                // Repeated names append, so "a=1;a=2" maps a to [1, 2].
                out.add(name, value);
            }
        }
        return out;
    }

    /**
     * equal sign delimitter
     */
    public static QueryMap parseSeparated(final String query, final String separator, final boolean trim, final Decoder decoder) {
        return parseDelimited(query, separator, "=", trim, decoder);
    }

    /**
     * For example, "a=\"1\"; b=2" yields a -> 1 and b -> 2, since names are trimmed and quotes are
     * stripped.
     */
    public static QueryMap parseParams(String data) {
        // parse `;` separated key=value params without url decoders
        return parseSeparated(data, ";", true, null);
    }

    /**
     * Replaces any existing values for the key; add appends instead.
     */
    public void addValue(String key, String value) {
        List<String> list = createList();
        list.add(value);
        put(key, list);
    }

    @Override
    public Iterator<NameValuePair> iterator() {
        // Pairs are copied into a new list first, so the iterator walks a snapshot in key
        // insertion order. A key with an empty list yields no pairs.
        List<NameValuePair> params = new ArrayList<>();
        for (String key : keySet()) {
            for (String val : get(key)) {
                params.add(new BasicNameValuePair(key, val));
            }
        }
        return params.iterator();
    }

    public List<String> getOrCreateList(String name) {
        List<String> out = get(name);
        if (out == null) {
            out = createList();
            put(name, out);
        }
        return out;
    }

    public String getFirstValue(String name) {
        List<String> vals = get(name);
        // Returns null for an unknown name or an empty list, and also when the stored first value
        // is null.
        if (vals == null || vals.size() == 0) {
            return null;
        }
        return vals.get(0);
    }

    public void add(String name, String value) {
        List<String> vals = getOrCreateList(name);
        vals.add(value);
    }

    /**
     * Every list the map creates comes from here, so a subclass can override this to change the
     * list type.
     */
    protected List<String> createList() {
        return new ArrayList<String>();
    }

    public interface Decoder {
        public String decode(String value);
    }

    public static final Decoder uriDecoder = new Decoder() {
        @Override
        public String decode(String value) {
            return Uri.decode(value);
        }
    };

    public static final Decoder urlDecoder = new Decoder() {
        @Override
        public String decode(String value) {
            // URLDecoder turns '+' into a space, so "a+b" decodes to "a b" here, while uriDecoder
            // leaves it as "a+b".
            return URLDecoder.decode(value);
        }
    };
}
