// Stands in for androidx.biometric.BiometricPrompt (androidx Biometric library). It stands in for
// the fingerprint sensor: whoever drives it sets nextOutcome; by default it reports an error (no
// biometric hardware). The callback runs on the executor given.
package androidx.biometric;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public static final int ERROR_HW_UNAVAILABLE = 1;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    /** What the stand-in sensor reports on the next prompts. */
    public enum Outcome { SUCCESS, FAILURE, ERROR, CANCEL }

    /** Set by a test or the start command; ERROR (no hardware) unless set. */
    public static volatile Outcome nextOutcome = Outcome.ERROR;

    /** The prompt last shown, or null. */
    public static volatile PromptInfo lastPromptInfo;

    private final Executor executor;
    private final AuthenticationCallback callback;

    /**
     * The activity is ignored here; androidx uses it to host the prompt.
     */
    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * No dialog appears, unlike androidx: each call reports one outcome, read from nextOutcome at
     * call time, on the executor.
     */
    public void authenticate(PromptInfo info) {
        lastPromptInfo = info;
        final Outcome outcome = nextOutcome;
        final CharSequence negativeText = info.getNegativeButtonText();
        executor.execute(() -> {
            switch (outcome) {
                case SUCCESS:
                    callback.onAuthenticationSucceeded(new AuthenticationResult());
                    break;
                case FAILURE:
                    callback.onAuthenticationFailed();
                    break;
                case CANCEL:
                    callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, negativeText);
                    break;
                default:
                    callback.onAuthenticationError(ERROR_HW_UNAVAILABLE, "Biometric hardware unavailable");
                    break;
            }
        });
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class AuthenticationResult {
        AuthenticationResult() {
        }
    }

    public static class PromptInfo {
        private final CharSequence title;
        private final CharSequence negativeButtonText;

        PromptInfo(CharSequence title, CharSequence negativeButtonText) {
            this.title = title;
            this.negativeButtonText = negativeButtonText;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getNegativeButtonText() {
            return negativeButtonText;
        }

        public static class Builder {
            CharSequence title;
            CharSequence negativeButtonText;

            public Builder setTitle(CharSequence text) {
                title = text;
                return this;
            }

            /**
             * Subtitle and description are dropped here, unlike androidx, which keeps them.
             */
            public Builder setSubtitle(CharSequence text) {
                return this;
            }

            public Builder setDescription(CharSequence text) {
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                negativeButtonText = text;
                return this;
            }

            /**
             * Nothing is checked here; androidx throws IllegalArgumentException on a missing title
             * or negative button text.
             */
            public PromptInfo build() {
                return new PromptInfo(title, negativeButtonText);
            }
        }
    }
}
