package tripod.util.registrar;

/**
   Registrar interface
*/
public interface Registrar {
}
