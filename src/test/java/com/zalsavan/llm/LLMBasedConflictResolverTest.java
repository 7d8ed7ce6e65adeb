package com.zalsavan.llm;

import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.DesireConflictResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J31: conflict resolution through an OpenAI client on the stand-in. The stand-in echoes the
 * prompt ("You said: ..."), whose first number is the shared priority level, so a priority of 2
 * reads as the answer "2" and a priority past the list as an unusable answer.
 */
class LLMBasedConflictResolverTest {

    static final DesireConflictResolver LAST_WINS = list -> Optional.of(list.get(list.size() - 1));

    @BeforeAll
    static void pointAtStandIn() {
        StandIn.point("OPENAI", "/openai/v1");
    }

    static List<Desire> desires(int priority) {
        return List.of(new Desire("explore", "find food", priority), new Desire("rest", "", priority),
                new Desire("hide", "avoid danger", priority));
    }

    static LLMBasedConflictResolver resolver(String model) {
        return LLMBasedConflictResolver.builder().llm(LLMClientFactory.create("openai", model, 0.2f))
                .context("a forager at dusk").fallbackStrategy(LAST_WINS).build();
    }

    @Test
    void theNumberedAnswerPicksTheDesire() {
        List<Desire> conflicting = desires(2);
        assertEquals(Optional.of(conflicting.get(1)), resolver("gpt-4o").resolve(conflicting));
    }

    @Test
    void unusableAnswersAndFailuresFallBack() {
        List<Desire> outOfRange = desires(7);
        assertEquals(Optional.of(outOfRange.get(2)), resolver("gpt-4o").resolve(outOfRange));
        List<Desire> conflicting = desires(2);
        assertEquals(Optional.of(conflicting.get(2)), resolver("gpt-4o-fail-503").resolve(conflicting));
        List<Desire> noRationale = List.of(new Desire("a", null, 2), new Desire("b", null, 2), new Desire("c", null, 2));
        assertEquals(Optional.of(noRationale.get(2)), resolver("gpt-4o").resolve(noRationale));
        // The default fallback is FIRST_WINS.
        assertEquals(Optional.of(conflicting.get(0)),
                new LLMBasedConflictResolver(LLMClientFactory.create("openai", "gpt-4o-fail-503", 0.2f)).resolve(conflicting));
        assertEquals(Optional.empty(), resolver("gpt-4o-fail-503").resolve(List.of()));
    }
}
