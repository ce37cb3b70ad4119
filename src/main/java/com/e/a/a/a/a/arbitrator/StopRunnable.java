/*
 * Resets the session, then reports a stopped arbitration to the listener from a background thread.
 * A non-empty url field selects playback. For online configs the listener gets onInterrupt with
 * the arbitration state's online URL, then onPlay with an empty path. Otherwise it gets onPlay
 * with url. Without url, a non-empty result in the arbitration state leads to onPlay with the
 * captured fallbackText flagged true; otherwise onEvalResult receives the captured exception and
 * mode.
 */
package com.e.a.a.a.a.arbitrator;

import android.text.TextUtils;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;

       class StopRunnable implements Runnable {
           final ArbitratorStopAction owner;
           final String url;
           final String text;
           final SpeechEvaluator.EvalListener listener;
           /**
            * Stop reason forwarded with every onPlay call.
            */
           final SpeechEvaluator.ErrorType errorCode;
           final String fallbackText;
           /**
            * Captured EvalException, passed only to onEvalResult.
            */
           final EvalException session;
           final SpeechEvaluator.EvalMode errorCodeSource;

           StopRunnable(ArbitratorStopAction owner, String url, SpeechEvaluator.EvalListener listener,String text, SpeechEvaluator.ErrorType reason, String tmpResult,EvalException exceptionSource,SpeechEvaluator.EvalMode errorCode) {
               this.owner=owner;
               this.url=url;
               this.listener=listener;
               this.text=text;
               this.errorCode=reason;
               this.fallbackText=tmpResult;
               this.session=exceptionSource;
               this.errorCodeSource=errorCode;
           }

           @Override
           public void run() {

               // The reset happens before any listener callback.
               owner.session.reset();

               if (!TextUtils.isEmpty(url)) {

                   if (owner.session.getConfig().isOnline()) {
                       String onlineUrl=owner.arbitrator.arbitrationState.getOnlineUrl();
                       listener.onInterrupt(owner.session, onlineUrl);
                       listener.onPlay(owner.session, "",false, text,errorCode);
                   } else {

                       listener.onPlay(owner.session, url,false, text,errorCode);
                   }

                   return;
               } else {

                   // The choice uses the live arbitration state, but the text played is the one
                   // captured at stop time.
                   if (!TextUtils.isEmpty(owner.arbitrator.arbitrationState.getResult())) {
                       listener.onPlay(owner.session, fallbackText,true,null,errorCode);
                   } else {
                       listener.onEvalResult(owner.session, session, errorCodeSource);

                   }

                   return;
               }

           }
       }
