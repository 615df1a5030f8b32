// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.style.expressions.Expression
// (only as the filter type of GeoJsonSource.querySourceFeatures; no expression is evaluated).
package com.mapbox.mapboxsdk.style.expressions;

/**
 * Has no members, unlike the SDK's Expression.
 */
public class Expression {
}
