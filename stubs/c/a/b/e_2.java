// Stands in for com.google.gson.Gson under a minified build's name c.a.b.e: i = fromJson,
// r = toJson. It hands on to Gson (com.google.code.gson:gson).
package c.a.b;

import com.google.gson.Gson;

public class e_2 {
    private final Gson gson = new Gson();

    // fromJson
    public <T> T i(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    // toJson
    public String r(Object src) {
        return gson.toJson(src);
    }
}
