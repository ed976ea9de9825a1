package unnamed;

/**
 * One selected photo: id from the persisted counter, imageId the media id (-1 when it has none),
 * path a uri or file path, order its place in the selection.
 */
public class ImageData {
    public int id;
    public int imageId;
    public String path;
    public int index;
    public boolean isExternal;
    public boolean isLocal;
    public boolean fromAddedList;
    public int order;

    public int getSortIndex() {
        return order;
    }
}
