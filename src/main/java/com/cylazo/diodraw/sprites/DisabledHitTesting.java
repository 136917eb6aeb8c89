/*
 * Hit behavior that never reports a hit for a point or a region and keeps no hit area; the factory
 * gives it to stroke sprites.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Region;

public class DisabledHitTesting implements IHittable {

    public DisabledHitTesting() {
    }

    @Override
    public boolean isHitted(Point point) {
        return false;
    }
    
    @Override
    public boolean isHitted(Region region) {
        return false;
    }

    @Override
    public void calculateHitArea() {
    }

    @Override
    public void translateHitArea(Point delta) {
    }
}
