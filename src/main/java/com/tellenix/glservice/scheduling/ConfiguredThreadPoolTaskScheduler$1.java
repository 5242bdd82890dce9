/*
 * Wraps the default thread factory and renames each new thread. A thread for a DelegatingRunnable
 * gets the runnable's text put before its name, and it keeps that name when the shared scheduler
 * array is set. Every other thread, and a DelegatingRunnable thread when that array is null, gets
 * the fixed prefix built once at class load.
 */
package com.tellenix.glservice.scheduling;

import java.util.concurrent.ThreadFactory;

class ConfiguredThreadPoolTaskScheduler$1 implements ThreadFactory
{
  ConfiguredThreadPoolTaskScheduler$1(ThreadFactory threadFactory) {this.delegateFactory = threadFactory;}
  

  final ThreadFactory delegateFactory;
  
  public Thread newThread(Runnable runnable)
  {
    Thread myThread = this.delegateFactory.newThread(runnable);
    ConfiguredThreadPoolTaskScheduler[] scheduler = InstanceAvailability.getSchedulers();
    if ((runnable instanceof ConfiguredThreadPoolTaskScheduler$DelegatingRunnable)) {
      myThread.setName(runnable + myThread.getName());
      if (scheduler != null) {
        return myThread;
      }
    }
    myThread.setName(threadNamePrefix + myThread.getName());
    return myThread;
  }
  
  private static final String threadNamePrefix;
  
  /**
   * The prefix is built by XOR-ing each character with 0x31 and with one value from a seven-entry
   * cycle picked by index modulo 7.
   */
  static
  {
    String encValue = "";
    int offset = 7;
    int index = 0;
    char[] data; for (data = encValue.toCharArray(); index < data.length; index++) {
      int mod = index % offset;
      int neededChar = mod == 0 ? 110 : mod == 1 ? 112 : mod == 2 ? 30 : mod == 3 ? 120 : mod == 4 ? 76 : mod == 5 ? 111 : 82;
      
      data[index] = ((char)(data[index] ^ 0x31 ^ neededChar));
    }
    threadNamePrefix = new String(data).intern();
  }
}
