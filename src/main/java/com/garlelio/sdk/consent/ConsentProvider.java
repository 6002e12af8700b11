/*
 * Declares the contract a consent backend implements. requestConsent settles the current status
 * and reports it through a ConsentCallback. The form methods show UI hosted by the given activity
 * and report back through the same callback type. canLoadAds and getCurrentStatus expose the
 * outcome. Only hasHistoricalChoice has a body, and it is built on getCurrentStatus.
 */
package com.garlelio.sdk.consent;

import android.app.Activity;
import android.content.Context;

/**
 * Contrato comum dos provedores de consentimento.
 */
public interface ConsentProvider {

    /**
     * Inicializa o provedor e determina o status atual do consentimento.
     *
     * @param activity activity de inicialização
     * @param callback chamado quando o consentimento está resolvido ou com erro
     */
    void requestConsent(Activity activity, ConsentCallback callback);

    /**
     * Verifica se é necessário apresentar um formulário de consentimento.
     */
    boolean isConsentFormRequired(Activity activity);

    /**
     * Apresenta o formulário de consentimento, se necessário.
     *
     * @param activity activity host do formulário
     * @param callback chamado após o formulário ser fechado pelo usuário
     */
    void presentConsentFormIfRequired(Activity activity, ConsentCallback callback);

    /**
     * Apresenta o formulário de consentimento, independente do status atual.
     *
     * @param activity activity host do formulário
     * @param callback chamado após o formulário ser fechado pelo usuário
     */
    void showConsentForm(Activity activity, ConsentCallback callback);

    /**
     * Apresenta o formulário de opções de privacidade.
     *
     * @param activity activity host do formulário
     * @param callback chamado após o formulário ser fechado pelo usuário
     */
    void showPrivacyOptionsForm(Activity activity, ConsentCallback callback);

    /**
     * Indica se o SDK pode carregar anúncios agora.
     */
    boolean canLoadAds(Context context);

    /**
     * Retorna o ConsentStatus atual desta implementação.
     */
    ConsentStatus getCurrentStatus();

    /**
     * Indica se já existe uma escolha de consentimento.
     * Por padrão, verdadeiro quando o status atual é OBTAINED.
     */
    default boolean hasHistoricalChoice(android.content.Context context) {
        // The context argument is ignored and any status but OBTAINED, null included, gives false,
        // so a choice remembered outside getCurrentStatus counts only if an implementation
        // overrides this.
        return getCurrentStatus() == ConsentStatus.OBTAINED;
    }

    /**
     * Callback de consentimento.
     */
    interface ConsentCallback {
        /**
         * Success path: carries the settled status plus a free-text message.
         */
        void onConsentResolved(ConsentStatus status, String message);
        /**
         * Failure path: carries an integer code and a message instead of a status.
         */
        void onConsentError(int errorCode, String message);
    }
}
