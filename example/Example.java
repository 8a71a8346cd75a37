/*
 * The library's example: connects to the board on the port given as its argument, uses
 * each module once and prints what it gets. See the README for how to run it.
 */
import com.calrarex.zio.ADC;
import com.calrarex.zio.Agent;
import com.calrarex.zio.DAC;
import com.calrarex.zio.GPIO;
import com.calrarex.zio.I2C;
import com.calrarex.zio.Motherboard;
import com.calrarex.zio.Sensor;

public class Example {

    public static void main(String[] args) throws Exception {
        Agent agent = new Agent(args[0]);
        try {
            Motherboard board = new Motherboard(agent);
            System.out.printf("board: serial %s, protocol %d, firmware %d, %d GPIO module(s)%n",
                    board.getSerialNo(), board.getProtocolVersion(),
                    board.getFirmwareVersion(), board.getModuleCount(GPIO.class));

            GPIO gpio = new GPIO(agent);
            gpio.writePin(8, 1);
            System.out.printf("GPIO: wrote 1 to output pin 8, input pin 4 reads %d%n",
                    gpio.readPin(4));

            new DAC(agent).writePin(0, 1.25);
            System.out.printf("DAC: wrote 1.250 V to pin 0, ADC pin 0 reads %.3f V%n",
                    new ADC(agent).readPin(0));

            I2C i2c = new I2C(agent);
            i2c.write(0x50, new int[] { 0x00, 0x5A });
            System.out.printf("I2C: wrote 0x5A at 0x00 of device 0x50, read back 0x%02X%n",
                    i2c.writeRead(0x50, 0x00, 1)[0]);

            Sensor sensor = new Sensor(agent);
            System.out.printf("Sensor: pin 0 reads %.3f V at %d ns%n",
                    sensor.readPin(0), sensor.getLastReadTime());
        } finally {
            agent.close();
        }
    }
}
