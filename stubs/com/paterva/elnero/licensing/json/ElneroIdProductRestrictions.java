/*
 * Stand-in for the Elnero desktop app's Elnero ID product restrictions: not in beta, on a plain
 * free plan.
 */
package com.paterva.elnero.licensing.json;

import com.paterva.elnero.licensing.mode.A;

public class ElneroIdProductRestrictions {

    private final ProductPlan productPlan = new ProductPlan("Free");

    public static boolean isInBeta(A mode) {
        return mode.X().isInBeta();
    }

    public boolean isInBeta() {
        return false;
    }

    public ProductPlan getProductPlan() {
        return productPlan;
    }
}
