// Stands in for androidx.biometric.BiometricPrompt (androidx Biometric library), under the names
// of a minified build (PromptInfo = d_2, PromptInfo.Builder = d_2.a_2, setters e/d/b/c, build a(),
// authenticate = a(PromptInfo)). It stands in for the fingerprint sensor: whoever drives it sets
// nextOutcome; by default it reports an error (no biometric hardware). The callback runs on the
// executor given.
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

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    // authenticate
    public void a(PromptInfo info) {
        authenticate(info);
    }

    public void authenticate(PromptInfo info) {
        lastPromptInfo = info;
        final Outcome outcome = nextOutcome;
        final CharSequence negativeText = info.getNegativeButtonText();
        executor.execute(() -> {
            switch (outcome) {
                case SUCCESS:
                    callback.c(new AuthenticationResult());
                    break;
                case FAILURE:
                    callback.b();
                    break;
                case CANCEL:
                    callback.a(ERROR_NEGATIVE_BUTTON, negativeText);
                    break;
                default:
                    callback.a(ERROR_HW_UNAVAILABLE, "Biometric hardware unavailable");
                    break;
            }
        });
    }

    public abstract static class AuthenticationCallback {
        // onAuthenticationError
        public void a(int errorCode, CharSequence errString) {
            onAuthenticationError(errorCode, errString);
        }

        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        // onAuthenticationFailed
        public void b() {
            onAuthenticationFailed();
        }

        public void onAuthenticationFailed() {
        }

        // onAuthenticationSucceeded
        public void c(AuthenticationResult result) {
            onAuthenticationSucceeded(result);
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

            // setTitle
            public Builder e(CharSequence text) {
                title = text;
                return this;
            }

            // setSubtitle
            public Builder d(CharSequence text) {
                return this;
            }

            // setDescription
            public Builder b(CharSequence text) {
                return this;
            }

            // setNegativeButtonText
            public Builder c(CharSequence text) {
                negativeButtonText = text;
                return this;
            }

            // build
            public PromptInfo a() {
                return new d_2(title, negativeButtonText);
            }
        }
    }

    // PromptInfo under its minified name.
    public static class d_2 extends PromptInfo {
        d_2(CharSequence title, CharSequence negativeButtonText) {
            super(title, negativeButtonText);
        }

        // PromptInfo.Builder under its minified name.
        public static class a_2 extends PromptInfo.Builder {
            @Override
            public a_2 e(CharSequence text) {
                super.e(text);
                return this;
            }

            @Override
            public a_2 d(CharSequence text) {
                super.d(text);
                return this;
            }

            @Override
            public a_2 b(CharSequence text) {
                super.b(text);
                return this;
            }

            @Override
            public a_2 c(CharSequence text) {
                super.c(text);
                return this;
            }

            @Override
            public d_2 a() {
                return new d_2(title, negativeButtonText);
            }
        }
    }
}
