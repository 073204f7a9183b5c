package md;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileExtensionTest {

    @Test
    public void extensionIsThePartAfterTheLastDot() {
        assertEquals("apk", f_2.a(new File("/tmp/a.b.apk")));
        assertEquals("", f_2.a(new File("README")));
    }
}
