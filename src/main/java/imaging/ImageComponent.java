package imaging;

/**
 * Marks a part of the image pipeline.
 */
public interface ImageComponent {
}
