package com.zalsavan.llm.cost;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Manages budget limits and alerts for LLM usage.
 *
 * <p>The BudgetManager enforces spending limits and provides alerts when
 * thresholds are reached. It can work standalone or integrate with
 * a {@link CostTracker}.</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * BudgetManager budget = BudgetManager.builder()
 *     .limit("100.00")  // $100 limit
 *     .period(Duration.ofDays(30))  // 30-day period
 *     .alertThreshold(0.5)   // Alert at 50%
 *     .alertThreshold(0.9)   // Alert at 90%
 *     .alertThreshold(1.0)   // Alert at 100%
 *     .onAlert(alert -> notifyAdmin(alert))
 *     .build();
 *
 * // Check before making a call
 * if (budget.canSpend(estimatedCost)) {
 *     LLMResponse response = client.chat(message);
 *     budget.recordSpend(response.getUsage().getEstimatedCostBigDecimal());
 * }
 * }</pre>
 */
public class BudgetManager {

    private final BigDecimal limit;
    private final Duration period;
    private final List<Double> alertThresholds;
    private final boolean hardLimit;
    private final Consumer<BudgetAlert> onAlert;
    private final Consumer<BigDecimal> onLimitExceeded;

    private final AtomicReference<BigDecimal> currentSpend;
    private final AtomicReference<Instant> periodStart;
    private final CopyOnWriteArrayList<Double> triggeredAlerts;

    // Optional tracker integration
    private final CostTracker costTracker;

    private BudgetManager(Builder builder) {
        this.limit = builder.limit;
        this.period = builder.period;
        // Copied so that later calls on the builder do not change this manager's thresholds.
        this.alertThresholds = new ArrayList<>(builder.alertThresholds);
        this.hardLimit = builder.hardLimit;
        this.onAlert = builder.onAlert;
        this.onLimitExceeded = builder.onLimitExceeded;
        this.costTracker = builder.costTracker;

        this.currentSpend = new AtomicReference<>(BigDecimal.ZERO);
        this.periodStart = new AtomicReference<>(Instant.now());
        // Holds the thresholds already alerted in the current period, so each fires at most once
        // until a reset.
        this.triggeredAlerts = new CopyOnWriteArrayList<>();

        // Sync with cost tracker if provided
        if (costTracker != null && period != null) {
            // The initial spend is loaded from the tracker for the period that ends now. Without a
            // period, no sync happens.
            syncFromTracker(periodStart.get().minus(period));
        }
    }

    /**
     * Creates a new builder.
     *
     * @return New BudgetManager builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Checks if a spend amount is within budget.
     *
     * @param amount The amount to check
     * @return true if the spend is allowed, false if it would exceed the limit
     */
    public boolean canSpend(BigDecimal amount) {
        // Read-only check: nothing is reserved, so other spends between this call and recordSpend
        // can still push the total over the limit. trySpend checks and records in one step.
        checkPeriodReset();

        if (limit == null) {
            return true; // No limit
        }

        BigDecimal newTotal = currentSpend.get().add(amount);
        // Reaching the limit exactly is allowed. With limit 10.00 and 9.50 spent, an amount of
        // 0.50 passes and 0.51 does not.
        return newTotal.compareTo(limit) <= 0;
    }

    /**
     * Attempts to record a spend, checking against budget.
     *
     * <p>This method uses atomic operations to ensure thread-safety,
     * preventing race conditions when multiple threads check and spend simultaneously.</p>
     *
     * @param amount The cost to record
     * @return true if the spend was recorded, false if it would exceed the limit
     */
    public boolean trySpend(BigDecimal amount) {
        checkPeriodReset();

        if (limit == null) {
            // No limit - just record
            recordSpend(amount);
            return true;
        }

        // Atomic check-and-set
        BigDecimal current;
        BigDecimal proposed;
        // Retries when another thread changed the spend between the read and the swap.
        // compareAndSet compares references, which works because current is the exact object just
        // read.
        do {
            current = currentSpend.get();
            proposed = current.add(amount);

            // A rejected spend leaves the total untouched and fires no alert.
            if (proposed.compareTo(limit) > 0) {
                // Would exceed limit - return false without modifying
                return false;
            }
        } while (!currentSpend.compareAndSet(current, proposed));

        // Successfully recorded - check alerts
        checkAlerts(proposed);
        return true;
    }

    /**
     * Checks if the new total exceeds any alert thresholds.
     */
    private void checkAlerts(BigDecimal newTotal) {
        if (limit == null || alertThresholds.isEmpty()) {
            return;
        }

        // A ratio, not a percentage: 0.5 means half the limit. A zero limit makes it infinite for
        // any positive total, so every threshold fires.
        double usagePercent = newTotal.doubleValue() / limit.doubleValue();

        for (Double threshold : alertThresholds) {
            // Thresholds are checked in insertion order, so one large spend can fire several
            // alerts in that order. A duplicated threshold fires only once.
            if (usagePercent >= threshold && triggeredAlerts.addIfAbsent(threshold)) {

                if (onAlert != null) {
                    onAlert.accept(new BudgetAlert(
                            BudgetAlertType.THRESHOLD_REACHED,
                            threshold,
                            newTotal,
                            limit,
                            getRemainingBudget()));
                }
            }
        }
    }

    /**
     * Records a spend amount (unconditionally).
     *
     * @param amount The cost to record
     * @return true if the new total is within the limit, false if it exceeds the limit
     */
    public boolean recordSpend(BigDecimal amount) {
        checkPeriodReset();

        // Added even when it overshoots the limit; the return value only reports the outcome.
        BigDecimal newTotal = currentSpend.updateAndGet(current -> current.add(amount));

        // Check for threshold alerts
        if (limit != null && !alertThresholds.isEmpty()) {
            double usagePercent = newTotal.doubleValue() / limit.doubleValue();

            for (Double threshold : alertThresholds) {
                if (usagePercent >= threshold && triggeredAlerts.addIfAbsent(threshold)) {

                    if (onAlert != null) {
                        onAlert.accept(new BudgetAlert(
                                BudgetAlertType.THRESHOLD_REACHED,
                                threshold,
                                newTotal,
                                limit,
                                getRemainingBudget()));
                    }
                }
            }
        }

        // Check for limit exceeded
        if (limit != null && newTotal.compareTo(limit) > 0) {
            // Unlike threshold alerts, LIMIT_EXCEEDED is not deduplicated: every recordSpend while
            // over the limit fires it again. A total exactly equal to the limit does not count.
            // onLimitExceeded runs before onAlert.
            if (onLimitExceeded != null) {
                onLimitExceeded.accept(newTotal);
            }

            if (onAlert != null) {
                onAlert.accept(new BudgetAlert(
                        BudgetAlertType.LIMIT_EXCEEDED,
                        1.0,
                        newTotal,
                        limit,
                        getRemainingBudget()));
            }

            // Spend stays recorded but is reported as over the limit
            return false;
        }

        return true;
    }

    /**
     * Gets the current spend for the period.
     *
     * @return Current spend amount
     */
    public BigDecimal getCurrentSpend() {
        checkPeriodReset();
        return currentSpend.get();
    }

    /**
     * Gets the remaining budget.
     *
     * @return Remaining budget (null if no limit)
     */
    public BigDecimal getRemainingBudget() {
        if (limit == null) {
            return null;
        }
        checkPeriodReset();
        return limit.subtract(currentSpend.get()).max(BigDecimal.ZERO);
    }

    /**
     * Gets the usage percentage.
     *
     * @return Usage percentage (0.0 to 1.0+)
     */
    public double getUsagePercent() {
        // A zero limit reports 0.0 instead of dividing by zero. Otherwise the value can exceed
        // 1.0.
        if (limit == null || limit.compareTo(BigDecimal.ZERO) == 0) {
            return 0.0;
        }
        checkPeriodReset();
        return currentSpend.get().doubleValue() / limit.doubleValue();
    }

    /**
     * Gets the budget limit.
     *
     * @return Budget limit (may be null)
     */
    public BigDecimal getLimit() {
        return limit;
    }

    /**
     * Gets the budget period.
     *
     * @return Budget period (may be null for unlimited)
     */
    public Duration getPeriod() {
        return period;
    }

    /**
     * Gets the current period start time.
     *
     * @return Period start time
     */
    public Instant getPeriodStart() {
        return periodStart.get();
    }

    /**
     * Gets time remaining in the current period.
     *
     * @return Remaining time (null if no period set)
     */
    public Duration getRemainingTime() {
        if (period == null) {
            return null;
        }
        Instant end = periodStart.get().plus(period);
        // This method does not roll the period over, so after the period ends it reports zero
        // until another call resets it.
        Duration remaining = Duration.between(Instant.now(), end);
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    /**
     * Checks if this manager has a hard limit.
     *
     * @return true if the limit is configured as hard
     */
    public boolean isHardLimit() {
        return hardLimit;
    }

    /**
     * Resets the current spend (manual reset).
     */
    public void reset() {
        // Starts a fresh period from now and re-arms every alert threshold. The tracker is not
        // consulted here.
        currentSpend.set(BigDecimal.ZERO);
        periodStart.set(Instant.now());
        triggeredAlerts.clear();
    }

    /**
     * Gets a status snapshot.
     *
     * @return Budget status
     */
    public BudgetStatus getStatus() {
        checkPeriodReset();

        if (limit == null) {
            return new BudgetStatus(
                    BudgetState.UNLIMITED,
                    currentSpend.get(),
                    null,
                    null,
                    0.0,
                    periodStart.get(),
                    null);
        }

        double usage = getUsagePercent();
        BudgetState state;
        // Bands: below 0.7 is OK, 0.7 up to 0.9 is WARNING, 0.9 up to 1.0 is CRITICAL, and 1.0 or
        // more is EXCEEDED. A zero limit reports usage 0.0 and so stays OK.
        if (usage >= 1.0) {
            state = BudgetState.EXCEEDED;
        } else if (usage >= 0.9) {
            state = BudgetState.CRITICAL;
        } else if (usage >= 0.7) {
            state = BudgetState.WARNING;
        } else {
            state = BudgetState.OK;
        }

        return new BudgetStatus(
                state,
                currentSpend.get(),
                limit,
                getRemainingBudget(),
                usage,
                periodStart.get(),
                getRemainingTime());
    }

    // --- Private Methods ---

    private void checkPeriodReset() {
        if (period == null) {
            return;
        }

        Instant start = periodStart.get();
        Instant now = Instant.now();
        BigDecimal endedSpend = currentSpend.get();

        // Strictly after the end, so a call exactly on the boundary stays in the old period. The
        // new period starts at now, not at the old end: a 1-day period checked 3 days later starts
        // its new window at that moment. Only the thread whose swap wins resets.
        if (now.isAfter(start.plus(period)) && periodStart.compareAndSet(start, now)) {
            // New period - reset
            // Spend and fired thresholds are cleared together, so alerts can fire again in the new
            // period. Only the spend read before the swap is taken off, so a spend other threads
            // record meanwhile stays.
            currentSpend.accumulateAndGet(endedSpend, BigDecimal::subtract);
            triggeredAlerts.clear();

            if (costTracker != null) {
                syncFromTracker(now);
            }
        }
    }

    private void syncFromTracker(Instant start) {
        if (costTracker == null || period == null) {
            return;
        }

        // Spend the tracker recorded from start up to now.
        BigDecimal trackedCost = costTracker.getTotalCost(start, Instant.now());
        // Overwrites the in-memory spend rather than adding to it.
        currentSpend.set(trackedCost);
    }

    /**
     * Alert types.
     */
    public enum BudgetAlertType {
        /** A threshold percentage was reached */
        THRESHOLD_REACHED,
        /** The budget limit was exceeded */
        LIMIT_EXCEEDED,
        /** The budget period reset */
        PERIOD_RESET
    }

    /**
     * Budget state enum.
     */
    public enum BudgetState {
        /** Under 70% of budget */
        OK,
        /** 70-90% of budget */
        WARNING,
        /** 90-100% of budget */
        CRITICAL,
        /** 100%+ of budget */
        EXCEEDED,
        /** No limit set */
        UNLIMITED
    }

    /**
     * Budget alert record.
     */
    public record BudgetAlert(
            BudgetAlertType type,
            double threshold,
            BigDecimal currentSpend,
            BigDecimal limit,
            BigDecimal remaining) {
        @Override
        public String toString() {
            return String.format(
                    "BudgetAlert{type=%s, threshold=%.0f%%, spend=$%.4f, limit=$%.2f}",
                    type, threshold * 100, currentSpend, limit);
        }
    }

    /**
     * Budget status snapshot.
     */
    public record BudgetStatus(
            BudgetState state,
            BigDecimal currentSpend,
            BigDecimal limit,
            BigDecimal remaining,
            double usagePercent,
            Instant periodStart,
            Duration remainingTime) {
        @Override
        public String toString() {
            if (state == BudgetState.UNLIMITED) {
                return String.format("BudgetStatus{UNLIMITED, spend=$%.4f}", currentSpend);
            }
            return String.format(
                    "BudgetStatus{%s, usage=%.1f%%, spend=$%.4f/$%.2f, remaining=$%.4f}",
                    state, usagePercent * 100, currentSpend, limit, remaining);
        }
    }

    /**
     * Builder for BudgetManager.
     */
    public static class Builder {
        private BigDecimal limit;
        private Duration period;
        private final List<Double> alertThresholds = new ArrayList<>();
        /**
         * A hard limit is the default.
         */
        private boolean hardLimit = true;
        private Consumer<BudgetAlert> onAlert;
        private Consumer<BigDecimal> onLimitExceeded;
        private CostTracker costTracker;

        /**
         * Sets the budget limit.
         *
         * @param limit Budget limit
         * @return This builder
         */
        public Builder limit(BigDecimal limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Sets the budget limit (from string).
         *
         * @param limit Budget limit as string
         * @return This builder
         */
        public Builder limit(String limit) {
            // Throws NumberFormatException for text that is not a decimal number.
            this.limit = new BigDecimal(limit);
            return this;
        }

        /**
         * Sets the budget limit (from double).
         *
         * @param limit Budget limit as double
         * @return This builder
         */
        public Builder limit(double limit) {
            // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1
            // rather than its binary expansion.
            this.limit = BigDecimal.valueOf(limit);
            return this;
        }

        /**
         * Sets the budget period.
         *
         * @param period Budget period
         * @return This builder
         */
        public Builder period(Duration period) {
            this.period = period;
            return this;
        }

        /**
         * Sets a daily budget period.
         *
         * @return This builder
         */
        public Builder daily() {
            this.period = Duration.ofDays(1);
            return this;
        }

        /**
         * Sets a monthly budget period (30 days).
         *
         * @return This builder
         */
        public Builder monthly() {
            // A fixed 30 days, not a calendar month.
            this.period = Duration.ofDays(30);
            return this;
        }

        /**
         * Adds an alert threshold.
         *
         * @param threshold Threshold (0.0 to 1.0, e.g., 0.5 for 50%)
         * @return This builder
         */
        public Builder alertThreshold(double threshold) {
            // No range check or sorting; values are kept in call order.
            this.alertThresholds.add(threshold);
            return this;
        }

        /**
         * Adds multiple alert thresholds.
         *
         * @param thresholds Thresholds
         * @return This builder
         */
        public Builder alertThresholds(double... thresholds) {
            for (double t : thresholds) {
                this.alertThresholds.add(t);
            }
            return this;
        }

        /**
         * Adds default thresholds (50%, 80%, 90%, 95%).
         *
         * @return This builder
         */
        public Builder defaultAlertThresholds() {
            // Appends to any thresholds already added rather than replacing them.
            this.alertThresholds.add(0.5);
            this.alertThresholds.add(0.8);
            this.alertThresholds.add(0.9);
            this.alertThresholds.add(0.95);
            return this;
        }

        /**
         * Sets whether the limit is a hard limit.
         *
         * @param hardLimit true for a hard limit
         * @return This builder
         */
        public Builder hardLimit(boolean hardLimit) {
            this.hardLimit = hardLimit;
            return this;
        }

        /**
         * Sets a soft limit.
         *
         * @return This builder
         */
        public Builder softLimit() {
            this.hardLimit = false;
            return this;
        }

        /**
         * Sets the alert callback.
         *
         * @param onAlert Alert callback
         * @return This builder
         */
        public Builder onAlert(Consumer<BudgetAlert> onAlert) {
            this.onAlert = onAlert;
            return this;
        }

        /**
         * Sets the limit exceeded callback.
         *
         * @param onLimitExceeded Limit exceeded callback
         * @return This builder
         */
        public Builder onLimitExceeded(Consumer<BigDecimal> onLimitExceeded) {
            this.onLimitExceeded = onLimitExceeded;
            return this;
        }

        /**
         * Sets an optional cost tracker to integrate with.
         *
         * @param costTracker Cost tracker
         * @return This builder
         */
        public Builder costTracker(CostTracker costTracker) {
            this.costTracker = costTracker;
            return this;
        }

        /**
         * Builds the BudgetManager.
         *
         * @return BudgetManager instance
         */
        public BudgetManager build() {
            return new BudgetManager(this);
        }
    }
}
