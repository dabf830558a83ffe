/*
 * A Glide resource decoder that parses a stream as an SVG document with AndroidSVG and wraps the
 * result in a SimpleResource.
 */
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an SVG document from a stream.
 */
public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {
    @Override
    public boolean handles(InputStream source, Options options) {
        // Claims every stream, so whether the data is really SVG is known only once decode parses
        // it.
        return true;
    }

    @Override
    public Resource<SVG> decode(InputStream source, int width, int height, Options options) throws IOException {
        try {
            return new SimpleResource<>(SVG.getFromInputStream(source));
        } catch (SVGParseException e) {
            // A parse error is rethrown as IOException, the only checked exception the
            // ResourceDecoder signature allows.
            throw new IOException("Cannot read SVG", e);
        }
    }
}
