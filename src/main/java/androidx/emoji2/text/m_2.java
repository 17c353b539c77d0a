package androidx.emoji2.text;

import cloud.ixvoro.mobile.pass.PassPlugin;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

/** UI-thread steps, chosen by kind: 8 shows IxvoroPass's unlock prompt, 9 the prompt before storing again. */
public final class m_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public m_2(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                ((PassPlugin) owner).unlockWithAuth((String) first, (PluginCall) second);
                break;
            case 9:
                ((PassPlugin) owner).saveWithPrompt((PluginCall) first, (JSONObject) second);
                break;
        }
    }
}
