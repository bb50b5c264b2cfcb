// Stand-in for the Lyricon provider library's factory, which no registry here serves. The real
// library connects to a status-bar lyric host program on the device; this one only hands out a
// provider that keeps what it is given.
package io.github.proify.lyricon.provider;

import android.content.Context;

public final class LyriconFactory {
    public static final LyriconFactory INSTANCE = new LyriconFactory();

    private LyriconFactory() {}

    public LyriconProvider createProvider(Context context, ProviderInfo info, Object extra, String hostPackage) {
        return new LyriconProvider(info, hostPackage);
    }
}
