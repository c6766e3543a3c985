/*
 * Deep-copies a Serializable object by writing it to a byte array and reading it back.
 */
package com.bravelin.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {
    /**
     * A deep copy made by Java serialization. Throws when part of the object is not serializable.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T clone(T object) {
        // Null gives null without touching streams.
        if (object == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream before toByteArray flushes the buffered object data; without it
            // the bytes can be incomplete.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A NotSerializableException is an IOException and ends here as an
            // IllegalStateException.
            throw new IllegalStateException("Cannot clone " + object.getClass().getName(), e);
        }
    }
}
