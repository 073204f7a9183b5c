package md;

import java.io.File;

import kotlin.text.StringsKt;

class f_2 extends e_2 {

    /**
     * @return - the part of the file name after its last '.', or an empty string
     */
    public static String a(File file) {
        String name = file.getName();
        return StringsKt.substringAfterLast(name, '.', "");
    }

}
