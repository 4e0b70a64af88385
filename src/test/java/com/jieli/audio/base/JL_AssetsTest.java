/*
 * Checks under Robolectric that JL_Assets.copyFileToDest copies nothing and instead returns 110
 * for an asset name the test application does not supply, and 102 when it is built with a null
 * context.
 */
package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JL_AssetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesAMissingAssetOrContext() {
        File out = new File(tmp.getRoot(), "out");
        JL_Assets assets = new JL_Assets(RuntimeEnvironment.getApplication());
        assertEquals(110, assets.copyFileToDest("out_spi_all.info", out.getPath()));
        // A failed copy must leave no file at the destination, not even an empty one.
        assertFalse(out.exists());

        assertEquals(102, new JL_Assets(null).copyFileToDest("out_spi_all.info", out.getPath()));
    }
}
