// Stand-in for the emojicon library's github.ankushsachdeva.emojicon.emoji.Emojicon: one emoji.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
