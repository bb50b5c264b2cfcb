// Stand-in for the Lyricon provider library's ProviderInfo, which no registry here serves: it keeps
// the names MediaPlaybackService gives it and does nothing else.
package io.github.proify.lyricon.provider;

public class ProviderInfo {
    public final String providerPackage;
    public final String playerPackage;

    public ProviderInfo(String providerPackage, String playerPackage, Object extra1, Object extra2, Object extra3) {
        this.providerPackage = providerPackage;
        this.playerPackage = playerPackage;
    }
}
