// Stand-in for Material's ShapeAppearanceModel, the value type that EegWebSocketManager's
// state-set mode stores.
package com.google.android.material.shape;

public class ShapeAppearanceModel {
}
