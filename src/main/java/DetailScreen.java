/**
 * Shows one stored picture: a photo or a collection object.
 */
public final class DetailScreen extends Component {
    public static int objectCount = 11;
    public static boolean[] objectEnabled = new boolean[11];
    public String title;
    public RecordStoreHelper reader;
    public Sprite preview;

    public final void load() {
    }

    public final void reset() {
    }

    public final void setMargin(int n) {
    }

    public final void setScreenId(int id) {
    }

    public final void paint(Painter g) {
    }
}
