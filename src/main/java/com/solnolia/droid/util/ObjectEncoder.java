/*
 * Converts between Java objects and Base64 text through the bundled Base64 class. serialize runs
 * Java serialization and then encodes, deserialize decodes and reads the object back, and toBase64
 * encodes raw bytes such as the images DocumentExporter inlines. Every failure is rethrown as a
 * FileException with a fixed message, and the original cause is dropped.
 */
package com.solnolia.droid.util;

import com.solnolia.droid.lib.Base64;
import com.solnolia.droid.util.FileUtils.FileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class serializes objects and encodes data as Base 64 Strings.
 */
public final class ObjectEncoder {

    /**
     * Decodes a {@link Serializable} object from
     * the given Base 64 String.
     * 
     * @throws FileException On any error.
     */
    public static Object deserialize(
                final String data)
                            throws FileException {

        // Bad Base64, a corrupt stream or an unknown class all end in the same FileException, so
        // callers cannot tell them apart.
        Object object = null;
        try {
            // decode base 64
            final byte[] buffer = Base64.decode(data);

            // read serializable
            final ObjectInputStream ois = new ObjectInputStream(
                        new ByteArrayInputStream(buffer));
            object = ois.readObject();
            ois.close();
        } catch (Exception e) {
            throw new FileException("Could not decode string.");
        }
        return object;
    }

    /**
     * Serializes an object as Base 64 String.
     * 
     * @throws FileException On any error.
     */
    public static String serialize(
                final Serializable obj)
                            throws FileException {

        try {
            // write to Base 64
            final ByteArrayOutputStream byteObj = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(byteObj);
            oos.writeObject(obj);
            // Closing before toByteArray flushes the object stream's buffered bytes into byteObj.
            oos.close();

            // encode Base 64
            return new String(Base64.encode(byteObj.toByteArray()));
        } catch (Exception e) {
            throw new FileException("Could not encode object.");
        }
    }

    /**
     * Encodes given array into a Base 64 String.
     * 
     * @return A Base 64 encoded String.
     * @throws FileException On any error.
     */
    public static String toBase64(
                final byte[] data)
                            throws FileException {

        // Base64 output is plain ASCII, so building the String with the platform charset leaves it
        // unchanged.
        try {
            // encode Base 64
            return new String(Base64.encode(data));
        } catch (Exception e) {
            throw new FileException("Could not encode data.");
        }
    }

}
