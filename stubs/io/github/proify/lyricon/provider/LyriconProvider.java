// Stand-in for the Lyricon provider library's provider, which no registry here serves: no lyric host
// program runs here, so it only keeps its state and its player.
package io.github.proify.lyricon.provider;

public class LyriconProvider {
    public final ProviderInfo info;
    public final String hostPackage;
    public boolean autoSync;
    public boolean registered;
    public boolean destroyed;
    private final RemotePlayer player = new RemotePlayer();

    LyriconProvider(ProviderInfo info, String hostPackage) {
        this.info = info;
        this.hostPackage = hostPackage;
    }

    public void setAutoSync(boolean autoSync) { this.autoSync = autoSync; }

    public void register() { registered = true; }

    public RemotePlayer getPlayer() { return player; }

    public void destroy() { destroyed = true; }
}
