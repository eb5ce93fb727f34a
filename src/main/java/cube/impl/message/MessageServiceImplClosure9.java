package cube.impl.message;

import cube.service.CubeErrorCode;
import cube.service.message.MessageEntity;
import cube.service.message.MessageListener;

class MessageServiceImplClosure9 implements Runnable {

   final MessageServiceImpl service;

   private final MessageEntity message;


   MessageServiceImplClosure9(MessageServiceImpl impl, MessageEntity entity) {
      this.service = impl;
      this.message = entity;
   }

   @Override
   public void run() {
      for(int i = 0; i < this.service.messageListeners.size(); ++i) {
         ((MessageListener)this.service.messageListeners.get(i)).onFailed(this.message, CubeErrorCode.NetworkNotReachable);
      }

   }
}
