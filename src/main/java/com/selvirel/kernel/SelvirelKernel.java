package com.selvirel.kernel;

public class SelvirelKernel {
    static {
        // Loads the native "Selvirel" library when the class is first used; every native method below
        // needs it.
        System.loadLibrary("Selvirel");
    }
    public native String SelvirelLoadLM(String dir, String fileName);
    public native String SelvirelFreeLM();
    public native String SelvirelLoadAM(String dir, String fileName);
    public native String SelvirelFreeAM();
    public native byte[] SelvirelReadWAV(String filePath);
    public native String SelvirelRecSpeaker(byte[] data, String dir);
    public native String SelvirelGetDetails(String size, String matrixDst);
}
