/*
 * Drives CostAwareLLMClient over an OpenAI client on the StandIn server and checks what its
 * tracker and BudgetManager record. The first test uses a soft limit, so calls past it still run
 * and only raise alerts. The second uses a hard limit, which refuses a call before it is sent. A
 * two-word prompt is recorded here as 2 input and 4 output tokens.
 */
package com.zalsavan.llm.cost;

import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J20: calls through a real client recorded with tokens and cost, alerts and a hard budget limit. */
class CostAwareLLMClientTest {

    /**
     * maxTokens may be null; the hard-limit test passes 10.
     */
    static CostAwareLLMClient.Builder openAI(String model, Integer maxTokens) {
        StandIn.point("OPENAI", "/openai/v1");
        return CostAwareLLMClient.builder().client(LLMClientFactory.create("openai", model, 0f, maxTokens));
    }

    @Test
    void callsAndClosedStreamsAreRecordedAndAlertsFire() {
        List<BudgetManager.BudgetAlert> alerts = new ArrayList<>();
        // A limit of 0.0001 with alerts at 40% and 80% of it; softLimit lets spending go past the
        // limit.
        BudgetManager budget = BudgetManager.builder().limit("0.0001").softLimit()
                .alertThresholds(0.4, 0.8).onAlert(alerts::add).build();
        InMemoryCostTracker tracker = InMemoryCostTracker.create();
        CostAwareLLMClient client = openAI("gpt-4o", null).costTracker(tracker).budgetManager(budget).build();

        client.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        UsageRecord call = tracker.getRecords().get(0);
        assertEquals(List.of("gpt-4o", "OpenAI", 2L, 4L), List.of(call.getModelId(), call.getProvider(),
                call.getInputTokens(), call.getOutputTokens()));
        // 0.000045 matches 2 tokens at 0.0025 plus 4 tokens at 0.01 per thousand, the gpt-4o rates
        // the factory test reports.
        assertEquals(0, new BigDecimal("0.000045").compareTo(call.getTotalCost()));
        // 0.000045 is 45% of the limit, so only the 0.4 threshold has fired.
        assertEquals(List.of(0.4), alerts.stream().map(BudgetManager.BudgetAlert::threshold).toList());

        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream me", pieces.collect(Collectors.joining()));
            // Still one record while the stream is open: the streamed call is recorded only when
            // the stream is closed.
            assertEquals(1, tracker.getRecordCount());
        }
        assertEquals(List.of(2L, 4L), List.of(tracker.getRecords().get(1).getInputTokens(), tracker.getRecords().get(1).getOutputTokens()));
        // Two calls make 0.00009, 90% of the limit, which fires the 0.8 threshold.
        assertEquals(List.of(0.4, 0.8), alerts.stream().map(BudgetManager.BudgetAlert::threshold).toList());

        try (Stream<?> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            chunks.forEach(chunk -> {});
        }
        assertEquals(3, client.getRequestCount());
        // The third call brings spend to 0.000135, past the limit. The soft limit lets it run, and
        // LIMIT_EXCEEDED is the last alert.
        assertEquals(BudgetManager.BudgetAlertType.LIMIT_EXCEEDED, alerts.get(alerts.size() - 1).type());
        assertEquals(0, tracker.getTotalCost().compareTo(budget.getCurrentSpend()));
        // A budget built later over the same tracker starts from the spend it has recorded.
        BudgetManager daily = BudgetManager.builder().limit("1").period(Duration.ofDays(1)).costTracker(tracker).build();
        assertEquals(0, tracker.getTotalCost().compareTo(daily.getCurrentSpend()));
    }

    @Test
    void aHardLimitRefusesACallThatWouldExceedIt() {
        // Without softLimit the limit is hard.
        BudgetManager budget = BudgetManager.builder().limit("0.00015").build();
        CostAwareLLMClient client = openAI("gpt-4o", 10).budgetManager(budget).build();
        client.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        client.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        // After two calls spend stands at 0.00009 and the third is refused. The request count
        // staying at 2 shows the refused call was never sent.
        BudgetExceededException e = assertThrows(BudgetExceededException.class,
                () -> client.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(0, new BigDecimal("0.00009").compareTo(e.getCurrentSpend()));
        assertEquals(2, client.getRequestCount());

        // A dated model id is priced by its longest listed prefix; an unlisted model costs nothing.
        CostAwareLLMClient mini = openAI("gpt-4o-mini-2024-07-18", null).build();
        mini.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals(0, new BigDecimal("0.0000027").compareTo(mini.getTotalCost()));
        CostAwareLLMClient unknown = openAI("stand-in-model", null).build();
        unknown.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals(0, BigDecimal.ZERO.compareTo(unknown.getTotalCost()));
    }
}
