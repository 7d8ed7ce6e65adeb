package com.zalsavan.llm.observability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LLMCallPublisher} that emits a structured log line via SLF4J
 * for every call.
 *
 * <p>Logger name: {@code com.zalsavan.llm.callLog}.
 *
 * <p><strong>Never throws.</strong> Any runtime exception inside the log
 * statement is caught and logged at DEBUG.
 *
 * @see LLMCallPublisher
 */
public final class Slf4jLLMCallPublisher implements LLMCallPublisher {

  private static final Logger LOG =
      LoggerFactory.getLogger("com.zalsavan.llm.callLog");

  @Override
  public void publish(LLMCallLog call) {
    // Any runtime failure in the accessors or the logger is caught, so publish never throws to its
    // caller.
    try {
      if (call.isFailure()) {
        // error() is read only on the failure branch. If it is empty, get() throws, and the catch
        // below absorbs that.
        ErrorInfo err = call.error().get();
        LOG.warn("llm.call provider={} model={} elapsedMs={} retryAttempt={} "
                + "httpStatus={} errorClass={}",
            call.provider(), call.model(), call.elapsed().toMillis(),
            call.retryAttempt(), err.httpStatus(), err.errorClass());
      } else {
        // For tools, only the count of names is logged, not the names themselves.
        LOG.info("llm.call provider={} model={} elapsedMs={} promptTokens={} "
                + "completionTokens={} cachedTokens={} totalTokens={} "
                + "costUSD={} pricingTable={} finishReason={} streamed={} "
                + "tools={}",
            call.provider(), call.model(), call.elapsed().toMillis(),
            call.usage().promptTokens(), call.usage().completionTokens(),
            call.usage().cachedTokens(), call.usage().totalTokens(),
            call.cost().totalUSD(), call.cost().pricingTableVersion(),
            call.finishReason(), call.isStreamed(),
            call.tools().toolNames().size());
      }
    } catch (RuntimeException e) {
      // Defensive — log the failure class only at DEBUG.
      LOG.debug("Slf4jLLMCallPublisher swallowed exception while logging call {}: {}",
          call.callId(), e.getClass().getName());
    }
  }
}
