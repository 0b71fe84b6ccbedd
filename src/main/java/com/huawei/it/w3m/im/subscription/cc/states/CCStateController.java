/*
 * Switches the call-center session between its states: toState builds a new state object for a
 * numeric constant, finishes the engine's current state, installs the new one as engine.ccState
 * and starts it. A fresh instance is made on every call, so per-state data such as the finished
 * flag never carries over.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import com.huawei.it.w3m.im.subscription.cc.CCEngine;

/**
 * 
 * @ClassName: CCStateController
 * @Description: 转人工功能的状态控制器
 */
public class CCStateController {

    public static final int CCSTATE_PUBSUB = 0;

    public static final int CCSTATE_PREPARE = 1;

    public static final int CCSTATE_REQUESTSKILL = 2;

    public static final int CCSTATE_QUEUEUP = 3;

    public static final int CCSTATE_CONVERSATION = 4;

    private CCEngine engine;

    public CCStateController(CCEngine engine) {
        this.engine = engine;
    }

    /**
     * Every state except CCSTATE_PUBSUB also sets engine.first to true; an unknown value throws
     * before the current state is touched.
     */
    public CCState toState(int stateValue) {
        CCState state = null;
        switch (stateValue) {
        case CCSTATE_PUBSUB:
            engine.log("CCStateController   CCPubsub");
            state = new CCPubsub(engine);
            break;
        case CCSTATE_PREPARE:
            engine.log("CCStateController   CCPrepare");
            state = new CCPrepare(engine);
            engine.first = true;
            break;
        case CCSTATE_REQUESTSKILL:
            engine.log("CCStateController   CCRequestSkill");
            state = new CCRequestSkill(engine);
            engine.first = true;
            break;
        case CCSTATE_QUEUEUP:
            engine.log("CCStateController   CCQueueUp");
            state = new CCQueueUp(engine);
            engine.first = true;
            break;
        case CCSTATE_CONVERSATION:
            engine.log("CCStateController   CCConversation");
            state = new CCConversation(engine);
            engine.first = true;
            break;
        default:
            throw new IllegalArgumentException("no this ccstate :" + stateValue);
        }
        // There is no current state on the first transition, so nothing is finished then.
        if (engine.ccState != null) {
            engine.ccState.finish();
        }
        engine.ccState = state;
        // Started only after engine.ccState points to it, so code run by start sees the new state
        // as current.
        engine.ccState.start();
        return state;
    }
}
