/*
 * Gives the app one shared Gson-backed parser: callers take the singleton, get its Parser and turn
 * a JSON string into an instance of the class they pass.
 */
package client.ota.data.json;

import com.google.gson.Gson;

/**
 * One JSON parser for the app, on Gson.
 */
public class JsonHelper {
    private static final JsonHelper INSTANCE = new JsonHelper();
    private final Parser parser = new Parser();

    public static JsonHelper getInstance() {
        return INSTANCE;
    }

    public Parser getParser() {
        return parser;
    }

    public static class Parser {
        private final Gson gson = new Gson();

        public <T> T parse(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }
    }
}
