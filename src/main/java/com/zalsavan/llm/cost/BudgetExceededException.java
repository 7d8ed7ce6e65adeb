package com.zalsavan.llm.cost;

import com.zalsavan.exceptions.ZalsaVanException;

import java.math.BigDecimal;

/**
 * Exception thrown when budget limit is exceeded.
 */
public class BudgetExceededException extends ZalsaVanException {

    private final BigDecimal currentSpend;
    private final BigDecimal limit;
    private final BigDecimal estimatedCost;

    /**
     * Creates a new BudgetExceededException.
     *
     * @param currentSpend Current spend
     * @param limit Budget limit
     * @param estimatedCost Estimated cost of pending operation
     */
    public BudgetExceededException(BigDecimal currentSpend, BigDecimal limit, BigDecimal estimatedCost) {
        // The message shows the amounts with four decimals and the limit with two. Only this
        // constructor fills the amount fields.
        super(String.format(
                "Budget exceeded: current spend $%.4f + estimated $%.4f exceeds limit $%.2f",
                currentSpend, estimatedCost, limit),
              false); // Not retryable
        this.currentSpend = currentSpend;
        this.limit = limit;
        this.estimatedCost = estimatedCost;
    }

    /**
     * Creates a simple BudgetExceededException.
     *
     * @param message Exception message
     */
    public BudgetExceededException(String message) {
        super(message, false); // Not retryable
        // Message-only exceptions carry no amounts, so all three getters and getRemaining return
        // null.
        this.currentSpend = null;
        this.limit = null;
        this.estimatedCost = null;
    }

    public BigDecimal getCurrentSpend() {
        return currentSpend;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public BigDecimal getEstimatedCost() {
        return estimatedCost;
    }

    /**
     * Returns the remaining budget when the exception was thrown.
     */
    public BigDecimal getRemaining() {
        if (limit != null && currentSpend != null) {
            // Clamped at zero: with limit 10 and spend 12 this returns 0, not -2.
            return limit.subtract(currentSpend).max(BigDecimal.ZERO);
        }
        return null;
    }
}
