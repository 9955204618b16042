/*
 * Only String and numeric types are wrapped (Number subclasses, or primitives other than boolean
 * and char); for any other type create returns null, so Gson falls back to its usual adapters.
 * Writing goes straight to the delegate; only reading is changed.
 */
package com.app.devlib.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Makes the shared Gson lenient with server values: a null string reads as "", an object or
 * array read into a String field gives its JSON text, and "" read into a number gives 0.
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> raw = type.getRawType();
        final boolean isString = raw == String.class;
        if (!isString && !Number.class.isAssignableFrom(raw) && !(raw.isPrimitive() && raw != boolean.class && raw != char.class)) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
        // otherwise use, and create is not re-entered for the same type.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T read(JsonReader in) throws IOException {
                JsonToken token = in.peek();
                if (isString && token == JsonToken.NULL) {
                    in.nextNull();
                    return (T) "";
                }
                if (isString && (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY)) {
                    // Consumes the whole object or array, leaving the reader after it; for example
                    // {"a":1} arrives as the String {"a":1}.
                    return (T) JsonParser.parseReader(in).toString();
                }
                if (!isString && token == JsonToken.STRING) {
                    String s = in.nextString().trim();
                    // Trimmed text goes back through the delegate as a JSON primitive, so " 12 "
                    // reads as 12 and "" as 0; any other text is left to the delegate to parse.
                    return delegate.fromJsonTree(s.isEmpty() ? new JsonPrimitive(0) : new JsonPrimitive(s));
                }
                return delegate.read(in);
            }
        };
    }
}
