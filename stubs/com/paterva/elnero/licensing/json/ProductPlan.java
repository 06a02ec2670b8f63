/*
 * Stand-in for the Elnero desktop app's product plan: it names the pricing plan.
 */
package com.paterva.elnero.licensing.json;

public class ProductPlan {

    private final String pricingPlan;

    ProductPlan(String pricingPlan) {
        this.pricingPlan = pricingPlan;
    }

    public String getPricingPlan() {
        return pricingPlan;
    }
}
