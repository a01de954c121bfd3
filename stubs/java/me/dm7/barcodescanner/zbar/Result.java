// Stand-in for the barcode scanner's result (the camera scanner cannot run on the JVM): the text
// that was read.
package me.dm7.barcodescanner.zbar;

/**
 * Holds only the text; the library's Result also carries a BarcodeFormat.
 */
public class Result {

    private String contents;

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
