/*
 * Hit behavior: point and region tests, plus building and shifting a cached hit area.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Region;

public interface IHittable {
    public boolean isHitted(Point point);
    public boolean isHitted(Region region);
    public void calculateHitArea();
    public void translateHitArea(Point delta);
}
