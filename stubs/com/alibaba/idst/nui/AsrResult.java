// Stand-in written for this app: a recognition result, JSON whose payload.result holds the text.
package com.alibaba.idst.nui;

public class AsrResult {
    public final String asrResult;

    public AsrResult(String asrResult) {
        this.asrResult = asrResult;
    }
}
