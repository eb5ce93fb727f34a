package cube.core;

import java.net.InetSocketAddress;
import java.util.TimerTask;

import net.cellcloud.talk.TalkCapacity;
import net.cellcloud.talk.TalkService;
import net.cellcloud.util.Utils;

class NucleusAssistant$ConnectServerCallTask extends TimerTask {
    final NucleusAssistant owner;

    NucleusAssistant$ConnectServerCallTask(NucleusAssistant owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.releaseConnectTimer();
        if (Utils.isNetworkConnected(this.owner.mContext)) {
            this.owner.tryTimes = 0;
            if (!this.owner.isConnected()) {
                this.owner.handUpCall();
                InetSocketAddress address = new InetSocketAddress(this.owner.host, this.owner.port);
                TalkCapacity capacity = new TalkCapacity(10, 5000L);
                capacity.setBlocking(true);
                if (TalkService.getInstance().call(NucleusAssistant.identifiers, address, capacity)) {
                    this.owner.releaseConnectTimer();
                } else if (this.owner.mContext != null && this.owner.host != null && this.owner.port != 0) {
                    this.owner.stop();
                    this.owner.restart();
                    this.owner.createConnectTimer(1500);
                }
            }
        } else if (this.owner.tryTimes < 60) {
            this.owner.createConnectTimer(500);
            NucleusAssistant nucleusAssistant = this.owner;
            nucleusAssistant.tryTimes++;
        }
    }
}
