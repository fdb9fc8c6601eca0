/*
 * Thread that takes 5001 byte arrays (i runs 0 to 5000) from a shared Storage, printing each
 * length and its bytes.
 */
package EvriVex.sol;

class Consumer extends Thread{
    private Storage st = null;
    
    Consumer(Storage st){
        this.st = st;
    }
    public void run(){
        for(int i=0;i<=5000;i++){
        	byte[] aa = st.get();
        	System.out.println("Getting: " + aa.length);
        	for (int j=0; j<aa.length; j++)
        		System.out.print(aa[j]+",");
        }
    }
}
