package constraint;

/** A guideline: anchors that target it also admit its center type. */
public class GuidelineWidget extends LayoutWidget {
}
