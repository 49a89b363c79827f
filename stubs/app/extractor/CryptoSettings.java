// Stand-in for media3 TrackOutput.CryptoData (R8-renamed); compile-only.
package app.extractor;

public class CryptoSettings {
    public CryptoSettings(int mode, int encryptedBlocks, int clearBlocks, byte[] key) {
    }
}
