package com.ixsadex.apollo.rest;

import java.io.InputStream;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Reads uploaded multipart forms.
 */
public class MultiPartFormUtils {

    /** The content of the form's first body part; a form without parts throws. */
    public static InputStream getInputStream(FormDataMultiPart form) {
        return form.getBodyParts().get(0).getEntityAs(InputStream.class);
    }
}
