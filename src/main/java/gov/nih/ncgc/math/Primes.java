package gov.nih.ncgc.math;

/**
 * A class for prime number generator.  This implementation makes use of the
 * Sieve of Atkin algorithm to generate all primes less than some bounded
 * integer.  The Sieve of Atkin runs in asymtotically faster time than the
 * more conventional Sieve of Eratosthenes, O(N/(log (log N)).  The only
 * drawback to the Sieve of Atkin is that it requires bit operations
 * as well as an int array for bit storage.  The int array is used to flip the
 * bit corresponding to an integer for each occurence of the residue of that
 * integer.  The advantage of the Sieve of Atkin over the Sieve of Eratosthenes
 * is that the former does not require repeated scanning of arrays to identify
 * all the composites first while using the latter for finding the remaining 
 * primes.  This attribute is reflected in the interface for retrieving primes,
 * where at all these methods are strictly static.
 */
public class Primes {
    /*
     * TODO: implement a generator class such that it uses generatePrimes and
     *  largestPrime
     */
    
    /**
     * Generate all primes &lt;= N using the sieve of atkin algorithm.
     * @param N must be &gt;= 2
     * @return all prime numbers &lt;= N; in increasing order for N &gt;= 7
     * @throws java.lang.IllegalArgumentException if N &lt; 2
     */
    public static int[] generatePrimes (int N) {
        if (N < 2)
            throw new IllegalArgumentException ("N must be >= 2");
        
        // Below 7 the arrays are literal and in decreasing order, unlike the sieved result.
        if (N == 2)
            return new int[]{2};
        else if (N < 5)
            return new int[]{3, 2};
        else if (N < 7)
            return new int[]{5, 3, 2};
        
        // One bit per integer from 0 to N, 32 per int. Bit n is bit n%32 of word n>>5. For N=100
        // this is 4 ints, which is 128 bits.
        int[] isprime = new int[(N+32)>>5]; // to represent ints
        // Rounded square root of N; for N=100, M=10. No x or y above it can give a form value <=
        // N.
        int M = (int)(Math.sqrt(N)+0.5);
        for (int x=1; x<=M; ++x) {
            int x2 = x*x;
            int a = 4*x2;
            int b = 3*x2;
            
            for (int y=1; y<=M; ++y) {
                int y2 = y*y;
                
                int n = a + y2;
                // Each solution of a quadratic form that passes its mod-12 test flips bit n. A bit
                // stays set only when n has an odd number of such solutions.
                int k = n % 12; // 4*x^2+y^2
                if (n <= N && (k == 1 || k == 5))
                    isprime[n>>5] ^= 1 << (n % 32);
                
                n = b + y2; // 3*x^2+y^2
                if (n <= N && (n % 12) == 7)
                    isprime[n>>5] ^= 1 << (n % 32);
                
                n = b - y2; // 3*x^2-y^2
                // x > y keeps 3x²−y² positive.
                if (x > y && n <= N && (n % 12) == 11)
                    isprime[n>>5] ^= 1 << (n % 32);
            }
        }
        
        // clear all multiples of primes from their squares on
        for (int n = 5; n <= M; ++n) {
            if ((isprime[n>>5] & 1 << (n % 32)) != 0) {
                int k = n*n;
                for (; k <= N; k += n)
                    isprime[k>>5] &= ~(1 << (k % 32));
            }
        }
        
        // Counting first makes the result array exactly the right size. The three extra slots hold
        // 2, 3 and 5, which this loop never reaches.
        int cnt = 0;
        for (int n = N; n > 5; --n)
            if ((isprime[n>>5] & 1 << (n % 32)) != 0)
                ++cnt;
        
        int[] primes = new int[cnt+3];
        int i = 0;
        // Filled from the end while n falls, so the array ends up ascending after 2, 3 and 5.
        for (int n = N; n > 5; --n)
            if ((isprime[n>>5] & 1 << (n % 32)) != 0)
                primes[primes.length - (++i)] = n;
        // the smallest primes aren't collected by the loop above
        primes[2] = 5;
        primes[1] = 3;
        primes[0] = 2;
        isprime = null; // relinqueish memory
        return primes;
    }

    /**
     * Find the largest prime &lt;= N.
     * @param N must be &gt;= 2
     * @return the largest prime &lt;= N
     * @throws java.lang.IllegalArgumentException if N &lt; 2
     */
    public static int largestPrime (int N) {
        if (N < 2)
            throw new IllegalArgumentException ("N must be >= 2");
        
        if (N == 2)
            return 2;
        else if (N < 5)
            return 3;
        else if (N < 7)
            return 5;
        
        int[] isprime = new int[(N+32)>>5]; // to represent ints
        int M = (int)(Math.sqrt(N)+0.5);
        for (int x=1; x<=M; ++x) {
            int x2 = x*x;
            int a = 4*x2;
            int b = 3*x2;
            
            for (int y=1; y<=M; ++y) {
                int y2 = y*y;
                
                int n = a + y2;
                int k = n % 12; // 4*x^2+y^2
                if (n <= N && (k == 1 || k == 5))
                    isprime[n>>5] ^= 1 << (n % 32);
                
                n = b + y2; // 3*x^2+y^2
                if (n <= N && (n % 12) == 7)
                    isprime[n>>5] ^= 1 << (n % 32);
                
                n = b - y2; // 3*x^2-y^2
                if (x > y && n <= N && (n % 12) == 11)
                    isprime[n>>5] ^= 1 << (n % 32);
            }
        }
        
        // clear all multiples of primes from their squares on
        for (int n = 5; n <= M; ++n) {
            if ((isprime[n>>5] & 1 << (n % 32)) != 0) {
                int k = n*n;
                for (; k <= N; k += n)
                    isprime[k>>5] &= ~(1 << (k % 32));
            }
        }

        // Scans downward, so the first set bit is the answer.
        for (int n = N; n > 5; --n) {
            if ((isprime[n>>5] & 1 << (n % 32)) != 0) {
                return n;
            }
        }

        // Reached only if no bit above 5 survives the sieve.
        return -1;
    }

    /**
     * Estimate by guessing higher and higher until eventually you find a 
     * number that guarantees to produce enough primes
     * @param N must bu &gt;= 2
     * @return an estimate of the largest prime that would guarantee exactly
     * <code>N</code> prime numbers.
     */
    public static int estimatePrimeOfSize (int N) {
        int M = N, est;
        while ((est = estimatePrimeCount(M)) < N) {
            // Steps by three times the shortfall. For N=10: estimate(10)=8 gives M=16,
            // estimate(16)=9 gives M=19, and estimate(19)=10 stops, returning 19. Only 8 primes
            // are <= 19.
            M += 3*(N - est); // increase until we guarantee enough primes
        }

        return M;
    }

    /**
     * Another variant of generatePrimes().  This variant generates the desired
     * number of primes according to the length of the input array.  The input
     * array must be at least 2 prime numbers and is filled starting from the
     * largest generated prime, so that the primes are in decreasing order.
     * @param primes must be of at least 2 elements
     * @return the number for parameter <code>N</code> in the corresponding
     *         call to generatePrimes(N).
     * @throws java.lang.IllegalArgumentException if <code>primes.length</code>
     *  &lt; 2
     */
    public static int generatePrimes (int[] primes) {
        if (primes.length < 2)
            throw new IllegalArgumentException
                    ("Input array must be of size >= 2");

        // For fewer than 8 requested, a bound of 8 is tried, which yields 4 primes. For 7
        // requested, the retry uses N=24.
        int N = primes.length < 8 ? 8 : estimatePrimeOfSize(primes.length);
        int pa[] = generatePrimes(N);

        if (pa.length < primes.length) {
            // There is only one retry, and the factor is at least 2. If the result is still short,
            // an IllegalStateException follows.
            N *= Math.max(2, primes.length - pa.length);
            pa = generatePrimes(N);
        }

        if (primes.length <= pa.length) {
            // Copies from the end so primes[0] is the largest.
            for (int i = 0, j = pa.length - 1; i < primes.length; ++i, --j)
                primes[i] = pa[j];
            pa = null; // relinquish memory
        }
        else
            throw new IllegalStateException
                ("Failed to estimate an upper bound for "+primes.length
                 +" prime numbers");

        // N is the bound of the last sieve, possibly the enlarged one.
        return N;
    }
    
    /**
     * This method estimates the number of prime numbers &le; <code>N</code> using
     * the formula, &pi;(N) &asymp; <code>N/(log(N)-1)</code>.
     */
    public static int estimatePrimeCount (int N) {
        // Rounded to nearest. N=100 gives 100/3.605 ≈ 27.7, so 28, while the true count is 25. For
        // N <= 2 the denominator is negative and so is the result.
        return (int)(N / (Math.log(N)-1.) + 0.5);
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.out.println("Usage: Primes N");
            System.exit(1);
        }
        
        // parseInt throws on non-numeric input, and generatePrimes throws for N < 2.
        int N = Integer.parseInt(argv[0]);
        int[] primes = generatePrimes (N);
        System.out.print(primes.length+" primes <= "+N+":");
        for (int i = 0; i < primes.length; ++i)
            System.out.print(" "+primes[i]);
        System.out.println();
    }
}
