package com.bravelin.view.widget.imageview.decoder;

/**
 * Decoder/region decoder factory interface for internal usage
 * @hide
 *
 */
public interface DecoderFactory<T> {
    /**
     * Builds a new decoder instance. Failures surface as reflective instantiation exceptions.
     */
    T make() throws IllegalAccessException, InstantiationException;
}
