// Stand-in written for this app: a wake-word result (this stand-in has no wake words, so none is ever made).
package com.alibaba.idst.nui;

public class KwsResult {
}
