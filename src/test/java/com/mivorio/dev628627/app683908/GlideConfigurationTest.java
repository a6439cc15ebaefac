/*
 * Checks that the Glide instance the app gets decodes images as ARGB_8888, reading Glide's decode
 * format through a non-public accessor.
 */
package com.mivorio.dev628627.app683908;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideForTheAppDecodesArgb8888() throws Exception {
        // Glide.get reads the manifest's GlideModule entries; its own default is PREFER_RGB_565.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is reached by reflection with access forced, so the test depends on that
        // method keeping its name and taking no arguments.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
