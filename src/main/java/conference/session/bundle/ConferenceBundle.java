/*
 * Relays service responses from the code that posts them to every subscriber. The subject is
 * serialized, so post may be called from several threads. As a publish subject, it gives each
 * subscriber only the responses posted after it subscribed.
 */
package conference.session.bundle;

import com.taldavo.sdk.internal.util.AppLogger;
import com.taldavo.sdk.internal.visitconsole.data.ServiceResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * A conference session's stream of service responses, one for each request the session's
 * controller makes, delivered in the order they arrive.
 */
public class ConferenceBundle {

    private final Subject<ServiceResponse> responses = PublishSubject.<ServiceResponse>create().toSerialized();

    public Disposable subscribe(Consumer<? super ServiceResponse> onResponse) {
        // If a consumer throws, RxJava disposes that subscription and passes the error to this
        // handler, which logs it; that subscriber then receives nothing more.
        return responses.subscribe(onResponse,
                error -> AppLogger.logException("VISIT", "ConferenceBundle", "response handling failed", error));
    }

    public void post(ServiceResponse response) {
        responses.onNext(response);
    }
}
