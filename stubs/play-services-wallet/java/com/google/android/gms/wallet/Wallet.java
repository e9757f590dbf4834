// Stand-in for Google Pay's com.google.android.gms.wallet.Wallet (no registry serves play-services-wallet).
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        // Unlike Google Pay's client, the client made here ignores the options' environment and
        // theme and answers from its static test state.
        return new PaymentsClient(context, options);
    }

    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(Builder builder) {
            environment = builder.environment;
            theme = builder.theme;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
            private int theme = WalletConstants.THEME_DARK;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
