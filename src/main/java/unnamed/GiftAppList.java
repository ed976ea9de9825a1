package unnamed;

/**
 * The suggested apps shown in the list.
 */
public class GiftAppList {

    public static class Item {
        public String name;
        public String packageName;
        /** The entry's place in the loaded list. */
        public int index;

        public Item(String name, String packageName, int index) {
            this.name = name;
            this.packageName = packageName;
            this.index = index;
        }
    }
}
