package com.e.a.a.a.a.arbitrator;

import android.text.TextUtils;

import com.e.oraleval.core.EvalException;
import com.speech.eval.sdk.engine.core.Evaluator;

       class StopRunnable implements Runnable {
           final StopAction2 owner;
           final String url;
           final String text;
           final Evaluator.ResultCallback listener;
           final Evaluator.StopReason errorCode;
           final String fallbackText;
           final EvalException session;
           final Evaluator.ErrorCode errorCodeSource;

           StopRunnable(StopAction2 owner, String url, Evaluator.ResultCallback listener,String text, Evaluator.StopReason reason, String tmpResult,EvalException exceptionSource,Evaluator.ErrorCode errorCode) {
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

               owner.session.reset();

               if (!TextUtils.isEmpty(url)) {

                   if (owner.session.config().isOnline()) {
                       String onlineUrl=owner.arbitrator.arbitrationState.getOnlineUrl();
                       listener.onUrl(owner.session, onlineUrl);
                       listener.onResult(owner.session, "",false, text,errorCode);
                   } else {

                       listener.onResult(owner.session, url,false, text,errorCode);
                   }

                   return;
               } else {

                   if (!TextUtils.isEmpty(owner.arbitrator.arbitrationState.getResult())) {
                       listener.onResult(owner.session, fallbackText,true,null,errorCode);
                   } else {
                       listener.onError(owner.session, session, errorCodeSource);

                   }

                   return;
               }

           }
       }
